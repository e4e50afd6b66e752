"""Level data for make_resources.py: the maps, in the format Stage.java documents, and the text table."""
import struct

# script ops, as Sprite.runScript reads them. Ops 3, 4, 5 and 7 leave the sprite's last action
# mode running for a tick, so a script starts with a wait (WAIT, 0) before them, and a jump does not
# follow a move or a camera pan.
MOVE, WAIT, TALK, IF, JUMP, ITEM, END, FRAME, PAN, FIGHT = range(10)
DOWN, UP, RIGHT, LEFT = range(4)
EQUAL = 1

# per tile id (height, blocks): ground, wall, tree top (drawn over whoever stands behind it), trunk
TILES = [(0, 0), (16, 1), (32, 0), (16, 1)]
TILE_COUNTS = {1: len(TILES), 2: len(TILES)}

TEXT = [
    "清末，京城。大刀王五开设源顺镖局，行侠仗义，扶弱济贫。",  # 0-2: the intro's pages
    "维新变法失败，谭嗣同等人被捕入狱，不日将在菜市口问斩。",
    "王五决意扫除沿途的盗贼与官府的走狗，劫法场救出谭嗣同！",
    "书生：王五大侠！城东有一伙盗贼欺压百姓，还请大侠出手教训他们。",  # 3
    "书生：多谢大侠赶走了盗贼！车夫已在城南等候，快去京城吧。",
    "盗贼：哪里来的多管闲事的？兄弟们，上！",  # 5
    "盗贼：大侠饶命，我们再也不敢了！",
    "车夫：城东的盗贼还在作恶，大侠先去收拾他们吧。",  # 7
    "车夫：大侠请上车，我们这就进京！",
    "官兵：站住！前面是法场，闲杂人等不得靠近！",  # 9
    "统领：哼，就凭你一个人也想劫法场？",
    "王五：谭兄，王五来迟了……此仇必报！",  # 11: scene 50, the end
]


def grid(cols, rows, walls=(), trees=()):
    """Ground with a wall all round; trees are a top tile over a trunk."""
    g = [[1 if r in (0, rows - 1) or c in (0, cols - 1) else 0 for c in range(cols)] for r in range(rows)]
    for r, c in walls:
        g[r][c] = 1
    for r, c in trees:
        g[r][c], g[r + 1][c] = 2, 3
    return g


def sprite(kind, x, y, facing=DOWN, pickup=0, drop=0, item=0, box=0, scenes=()):
    b = struct.pack('>BhhBbbBBB', kind, x, y, facing, pickup, drop, item, box, len(scenes))
    for scene, script in scenes:
        b += struct.pack('>bB%db' % len(script), scene, len(script), *script)
    return b


def mapfile(g, sprites, tiles=TILES):
    b = bytes([len(g[0]), len(g), len(tiles)]) + bytes(v for t in tiles for v in t)
    b += b''.join(struct.pack('%db' % len(row), *row) for row in g)
    return b + bytes([len(sprites)]) + b''.join(sprites)


def fight(*enemies):
    return mapfile(grid(14, 13), [sprite(1, 32, 90, RIGHT)] + list(enemies))


FLAG_BANDITS = 11
BANDIT_FIGHT = [FIGHT, 1, 2, 2, 0]  # stage 1 tiles, /2.mid, map 2, scene 0

MAPS = {
    # the intro: no tile layer; the hero's script running out ends the acting
    0: mapfile([[-1] * 11 for _ in range(13)], [
        sprite(0, 20, 120, RIGHT, scenes=[(0, [MOVE, RIGHT, 4, WAIT, 10, FRAME, 4, WAIT, 10])]),
        sprite(6, 130, 120, LEFT, scenes=[(0, [MOVE, LEFT, 1, WAIT, 5, MOVE, RIGHT, 1, WAIT, 5])]),
        sprite(7, 80, 40)], tiles=[]),
    # stage 1's town
    1: mapfile(grid(24, 20, [(12, c) for c in range(10, 16)], [(8, 6), (8, 7)]), [
        sprite(0, 40, 40),
        # talks, and pans the camera to the bandits until they are beaten
        sprite(6, 100, 40, LEFT, drop=3, scenes=[(3, [WAIT, 0, IF, FLAG_BANDITS, EQUAL, -1, 16, TALK, 3,
                                                      PAN, RIGHT, 5, 4, WAIT, 10, PAN, LEFT, 5, 4,
                                                      WAIT, 0, JUMP, 2, TALK, 4])]),
        sprite(7, 40, 200),
        sprite(10, 160, 40, pickup=6, item=3, box=0, scenes=[(6, [WAIT, 0, ITEM, 0, 3])]),
        sprite(4, 60, 140, item=1),
        sprite(2, 280, 60, drop=4, scenes=[(4, [TALK, 5] + BANDIT_FIGHT + [TALK, 6, ITEM, FLAG_BANDITS, -1])]),
        sprite(11, 200, 230, RIGHT, drop=5, scenes=[(0, [MOVE, RIGHT, 3, WAIT, 10, MOVE, LEFT, 3, WAIT, 10]),
                                                    (5, BANDIT_FIGHT + [TALK, 6])]),
        sprite(9, 280, 240),
        # the way out, beside the cart: stage 2 once the bandits are beaten
        sprite(8, 250, 300, drop=7, scenes=[(7, [WAIT, 0, IF, FLAG_BANDITS, EQUAL, -1, 4, TALK, 7, JUMP, 7,
                                                 TALK, 8, END, 2, 1, 3, 0])])]),
    2: fight(sprite(3, 150, 50, LEFT), sprite(12, 170, 130, LEFT)),
    # stage 2's town
    3: mapfile(grid(24, 16, [(5, c) for c in range(12, 16)], [(9, 4), (9, 20)]), [
        sprite(0, 40, 60),
        sprite(13, 180, 60, LEFT, drop=8, scenes=[(8, [TALK, 9, FIGHT, 2, 2, 4, 0])]),
        sprite(15, 300, 140, LEFT, drop=9, scenes=[(9, [TALK, 10, FIGHT, 2, 2, 5, 0]), (50, [TALK, 11])]),
        sprite(7, 100, 180)]),
    4: fight(sprite(14, 150, 90, LEFT)),
    5: fight(sprite(16, 150, 80, LEFT)),
}

FILES = {'map%d.bin' % i: m for i, m in MAPS.items()}
FILES['text.txt'] = ''.join(t + '\n' for t in TEXT).encode('utf-8')

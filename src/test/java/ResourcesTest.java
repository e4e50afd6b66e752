/*
 * Checks the resource archive against the sources. The bin header lists each file's name, size,
 * part and offset. Every file name quoted in the Java code, plus map0.bin to map5.bin and both
 * tile sheets, must be listed and read back by ResourceLoader byte for byte. PNG entries must also
 * start with the PNG signature and decode to an image. The MIDI names found must be exactly 1.mid
 * and 2.mid, each on the class path and starting with MThd.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The archive (bin header, bin0 part) holds every file the code asks for, read back whole. */
public class ResourcesTest extends Phone {
    private static final Path RES = Paths.get("src/main/resources");

    /** String literals in the sources naming a file, and the names the code builds. */
    private static Set<String> namesInCode(String ext) throws Exception {
        Set<String> names = new TreeSet<>();
        // Matches a quoted file name of word characters with one of the given extensions, dropping
        // an optional leading slash. Group 1 is the bare name, so both "/a.png" and "a.png" add
        // a.png.
        Pattern p = Pattern.compile("\"/?(\\w+\\.(" + ext + "))\"");
        for (Path f : Files.newDirectoryStream(Paths.get("src/main/java"), "*.java")) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
            while (m.find()) names.add(m.group(1));
        }
        return names;
    }

    @Test
    public void everyFileTheCodeNamesIsInTheArchiveAndReadsBackWhole() throws Exception {
        boot(); // GameCanvas loads the header
        String[] h = new String(Files.readAllBytes(RES.resolve("bin")), "US-ASCII").split("\r\n");
        Map<String, int[]> files = new HashMap<>();
        for (int i = 0; i < Integer.parseInt(h[0]); i++) {
            int[] e = { Integer.parseInt(h[3 + 4 * i]), Integer.parseInt(h[4 + 4 * i]), Integer.parseInt(h[5 + 4 * i]) };
            files.put(h[2 + 4 * i], e);
        }
        Set<String> wanted = namesInCode("png|bin|txt");
        for (int i = 0; i <= 5; i++) wanted.add("map" + i + ".bin");
        wanted.addAll(Arrays.asList("tile1.png", "tile2.png"));
        assertTrue(files.keySet().toString(), files.keySet().containsAll(wanted));
        for (Map.Entry<String, int[]> f : files.entrySet()) {
            int[] e = f.getValue(); // size, part, offset
            byte[] part = Files.readAllBytes(RES.resolve("bin" + e[1]));
            // Each entry must fit inside its part file bin<part>, and ResourceLoader must return
            // exactly that slice.
            assertTrue(f.getKey(), e[2] + e[0] <= part.length);
            byte[] read = ResourceLoader.readBytes(f.getKey());
            assertArrayEquals(f.getKey(), Arrays.copyOfRange(part, e[2], e[2] + e[0]), read);
            if (f.getKey().endsWith(".png")) {
                assertArrayEquals(f.getKey(), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, Arrays.copyOf(read, 8));
                assertTrue(Image.createImage(read, 0, read.length).getWidth() > 0);
            }
        }
    }

    @Test
    public void theMusicFilesAreOnTheClassPath() throws Exception {
        Set<String> mids = namesInCode("mid");
        assertEquals(new TreeSet<>(Arrays.asList("1.mid", "2.mid")), mids);
        for (String name : mids) {
            // The leading slash makes the lookup start at the class path root.
            try (InputStream in = String.class.getResourceAsStream("/" + name)) {
                assertNotNull(name, in);
                byte[] head = new byte[4];
                new DataInputStream(in).readFully(head);
                assertEquals("MThd", new String(head, "US-ASCII"));
            }
        }
    }
}

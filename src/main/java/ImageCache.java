/*
 * Keeps up to cacheSize images by resource name in parallel arrays and loads misses through
 * ResourceLoader.readBytes; each hit raises that slot's use count. A miss takes the first slot
 * with no image, or else the slot with the lowest count, and that count resets to 0 for the new
 * image.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {
    
    public static int cacheSize=10;
    public static Image[] images=new Image[cacheSize];
    public static String[] names=new String[cacheSize];
    public static int[] useCounts=new int[cacheSize];
    
    public static Image get(String name) {
        int index;
        Image image=null;
        if((index=indexOf(name))!=-1) {
            image=images[index];
            ++useCounts[index];
        }
        else image=loadNew(name);
        return image;
    }

    private static Image loadNew(String name) {
        return load(name,findSlot());
    }
    
    public static void clearUnused() {
        for(int i=0;i<images.length;++i) {
            // Releases every named slot; released slots keep the name "", so lookups of real names
            // skip them and findSlot reuses them.
            if(names[i]!=null && !names[i].equals(""))
                release(names[i]);
        }
        System.gc();
    }
    
    private static Image load(String name,int slot) {
        byte[] data=ResourceLoader.readBytes(name);
        Image newImage=Image.createImage(data,0,data.length);
        images[slot]=newImage;
        names[slot]=name;
        useCounts[slot]=0;
        return newImage;
    }
    
    private static void release(String name) {
        int index;
        if((index=indexOf(name))!=-1) {
            images[index]=null;
            names[index]="";
            useCounts[index]=0;
        }
    }
    
    private static int indexOf(String name) {
        for(int i=0;i<names.length;++i) {
            if(names[i]!=null) {
                if(names[i].equals(name)) return i;
            }
        }
        return -1;
    }
    
    // first empty slot, otherwise the least used one
    private static int findSlot() {
        int leastUsed=0;
        for(int slot=0;slot<images.length;++slot) {
            if(images[slot]==null) return slot;
            // The strict comparison keeps the lowest index on ties, so counts of 3, 1, 1 pick slot
            // 1.
            if(useCounts[slot]<useCounts[leastUsed]) leastUsed=slot;
        }
        return leastUsed;
    }
    
    

}

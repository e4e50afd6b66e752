/*
 * Reads files out of a packed archive. load parses a header resource that lists each file's name,
 * size, part number and byte offset. readBytes finds the entry, opens the resource named by the
 * header name plus the part number, skips to the offset and reads the file's size in bytes, and
 * moves on to the next part when one runs out. All state is static, so load must run before
 * readBytes, and calls must not overlap.
 */
import java.io.InputStream;

public final class ResourceLoader {
    private static String[] names;
    private static String baseName;
    private static int[]sizes;
    private static byte[]diskNos;
    private static int [] offsets;
    private static int count;
    private static InputStream stream;
    private static int position;
    private static int currentIndex;
    private static int diskNo;



    public static void load(String headerName){
        try{
            InputStream ins=null;
            // The leading slash makes the path absolute, so the class the lookup goes through does
            // not change the result.
            if ((ins=headerName.getClass().getResourceAsStream ("/"+headerName))!=null){
                baseName=headerName;
                // Header lines give the file count, then one integer that is read and ignored,
                // then each file's name, size, part number and offset, with every line ending in
                // CR LF.
                count=readInt(ins);
                readInt(ins);
                names=new String[count];
                sizes=new int[count];
                diskNos=new byte[count];
                offsets=new int[count];
                for(int i=0;i<count;i++){
                    names[i]=readString(ins);
                    System.out.println(names[i]);
                    sizes[i]=readInt(ins);
                    diskNos[i]=(byte)readInt(ins);
                    offsets[i]=readInt(ins);
                }
                ins.close();
            }
            System.gc();
        }
        catch (Exception e){
            log ("Myresource: Header load : "+e);
        }
    }

    private static int readInt(InputStream ins)throws Exception{
        int number=0;
        int ch=0;
        do{
            ch=ins.read();
            // Builds the number from decimal digits up to the CR, so "123" goes 1, 12, 123; no
            // sign or other separator is handled.
            if(ch!=13)number=(number*10+ch-48);
        }
        while(ch!=13);
        ins.read();//line feed
        return number;
    }



    private static String readString(InputStream ins)throws Exception{
        String str="";
        int ch;
        do{
            ch=ins.read();
            if(ch!=13) str+=(char)ch;
        }
        while(ch!=13);
        ins.read();//line feed
        return str;
    }

    private static int indexOf(String name){
        for(int i=0;i<count;i++){
            if(names[i]==null)continue;
            if(name.equals(names[i]))return i;
        }
        log("Error : Could not find the file "+name);

        return -1;

    }

    public static byte[] readBytes(String filename){
        byte[] data=null;
        try {
            open(filename);
            try{
                // A size too large to allocate is caught as a Throwable and turns into a null
                // result.
                data=new byte[sizes[currentIndex]];
            }
            catch (Throwable ex) {
                closeStream();
                return null;
            }
            int bytesLeft=data.length;
            int offset=0;
            log("c");
            while(bytesLeft!=0){

                int noOfBytes=stream.read(data,offset,bytesLeft);

                // current part exhausted: continue in the next numbered part
                if (noOfBytes==-1 || noOfBytes==0) {
                    closeStream();
                    diskNo++;
                    stream=names.getClass().getResourceAsStream("/"+baseName+diskNo);
                    if(stream==null) return null;
                    position=0;
                    continue;
                }
                bytesLeft-=noOfBytes;
                position+=noOfBytes;
                offset+=noOfBytes;
            }
            closeStream();
            System.gc();
            return data;
        }
        catch(Exception e){

            System.out.println ("readByteArray:"+e+" "+filename);

            return null;
        }
    }


    private static void open(String file)throws Exception{
        currentIndex=indexOf(file);
        if(currentIndex==-1)
            throw new Exception ("File Not Found");
        diskNo=diskNos[currentIndex];
        // If the part resource is missing, stream stays null and the first read in readBytes
        // throws, which readBytes turns into null.
        stream=file.getClass().getResourceAsStream("/"+baseName+diskNo);
        if(stream!=null){
            // Skips byte by byte up to the file's offset within the part.
            for(int i=0;i<offsets[currentIndex];i++)
                stream.read();
            position=offsets[currentIndex];}

    }

    private static void closeStream()throws Exception{
        if(stream!=null)stream.close();
        stream=null;
    }

    private static void log(String msg){
        System.out.println (msg);
    }

}

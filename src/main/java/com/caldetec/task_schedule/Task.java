/*
 * Downloads one URL into a local file using two threads, each fetching its own byte range. main
 * asks the server for the content length, sizes the target file to it, then starts two Task
 * threads and waits for both. Each Task sends an HTTP Range request and writes the reply at the
 * same offset in the shared file. getPos reads a number from a per-thread log file; the download
 * path does not call it.
 */
package com.caldetec.task_schedule;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Task extends Thread {
    //起始pos
    private int startPos;
    private int endPos;
    private URL url;
    private File file;
    public Task(String threadName, int startPos, int endPos, URL url, File file) {
        super(threadName);
        this.startPos = startPos;
        this.endPos = endPos;
        this.url = url;
        this.file = file;
    }


    /**
     * Field initializers run after super(threadName), so getName() already returns the given name,
     * e.g. thread "down" uses download-down.log in the working directory.
     */
    private File log = new File(
            System.getProperty("user.dir")+File.separator+
            "download-"+this.getName()+".log");

    @Override
    public void run(){

        // An empty range (startPos > endPos) downloads nothing.
        if(startPos <= endPos){
            // Each thread opens its own RandomAccessFile, so one thread's seek does not move
            // another's file pointer.
            try (RandomAccessFile out = new RandomAccessFile(file, "rwd")) {
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // Both bounds are inclusive, so 0 and 1024 request 1025 bytes.
                con.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos);
                // Only a 206 Partial Content reply is written; any other response leaves the file
                // unchanged.
                if (con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    try (InputStream ins = con.getInputStream()) {
                        out.seek(startPos);
                        int len = -1;
                        byte[] buffer = new byte[1024];
                        while ((len = ins.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns -1 if the log is missing (it is then created empty), empty or unparsable; for an
     * empty log read returns -1, the String constructor throws and the catch keeps -1.
     */
    public int getPos() {
        int res = -1;
        if(!log.exists()){
            try {
                log.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            try(Reader fr = new FileReader(log)) {
                char[] buffer = new char[10];
                // only the characters actually read; the rest of the buffer is \0
                int len = fr.read(buffer);
                res = Integer.parseInt(new String(buffer, 0, len).trim());
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static void main(String[] args) {
        try {
            URL url = new URL(args.length > 0 ? args[0] : "https://ss1.baidu.com/6ONXsjip0QIZ8tyhnq/it/u=2286388579,2004046917&fm=173&s=5E228744024A4359840050F80300A070&w=300&h=279&img.JPEG");
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            InputStream is = conn.getInputStream();
            File file = new File(System.getProperty("user.dir")
                    +File.separator+"download"
                    + File.separator + "img.JPEG");
            if(!file.exists()){
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file,"rwd");
            //设置文件大小时需要设定个整体大小
            raf.setLength(conn.getContentLengthLong());
            raf.close();
            System.out.println(conn.getContentLengthLong()+":"+is.available());
            is.close();
            Task t = new Task("down", 0, 1024, url, file);t.start();
            Task t2 = new Task("down2",1024,(int)conn.getContentLengthLong(),url,file);t2.start();
            // join keeps main from returning before both ranges have been written.
            t.join();
            t2.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

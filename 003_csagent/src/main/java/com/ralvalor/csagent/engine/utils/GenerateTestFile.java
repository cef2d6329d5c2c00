package com.ralvalor.csagent.engine.utils;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteProcessor;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class GenerateTestFile {
	public static File generateBin() throws IOException {
        Random rd = new Random();
        // One 1 MiB block of random bytes; the cast keeps the low 8 bits of each int.
        byte[] bs = new byte[1024*1024];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = (byte) rd.nextInt();
        }

        // Temp files are not removed automatically; the caller deletes them, as main does.
        File generateFile = File.createTempFile("file", ".bin");
        FileOutputStream out = new FileOutputStream(generateFile);
        int count = 100;
        count = 10;
        // The same block is written count times, so the file is 10 × 1,048,576 = 10,485,760 bytes
        // of a repeating pattern.
        for (int i = 0; i < count; i++) {
        	out.write(bs);
        }
        out.close();
        return generateFile;
    }
    
    public static File generateHtml() throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><head><title>test html</title></head><body><div>@@@@@@@</div>");
        Random rd = new Random();
        // Between distinct start and end marker divs, 100 divs each hold 100 numbers from 0 to 99,
        // run together without separators.
        for (int i = 0; i < 100; i++) {
            sb.append("<div>");
            for (int j = 0; j < 100; j++) {
                sb.append(rd.nextInt(100));
            }
            sb.append("</div>");
        }
        sb.append("<div>##########</div></body></html>");
        File generateFile = File.createTempFile("file", ".html");
        FileOutputStream out = new FileOutputStream(generateFile);
        // The content is ASCII only, so the default-charset encoding gives the same bytes on any
        // ASCII-compatible platform.
        out.write(sb.toString().getBytes());
        out.close();
        return generateFile;
    }
    
    public static String md5(File file) throws IOException {
        final Hasher hasher = Hashing.md5().newHasher();
        FileInputStream inputStream = new FileInputStream(file);
        ByteStreams.readBytes(inputStream, new ByteProcessor<Object>() {
            @Override
            public boolean processBytes(byte[] buf, int off, int len) throws IOException {
                hasher.putBytes(buf, off, len);
                // Returning true keeps reading to the end of the stream; the digest comes from
                // hasher, not getResult.
                return true;
            }

            @Override
            public Object getResult() {
                return null;
            }
        });
        inputStream.close();
        // Lowercase hex of the 128-bit digest, 32 characters long.
        return hasher.hash().toString();
    }
    
    public static void main(String[] args) throws IOException {
    	File generateFile = generateHtml();
		System.out.println(generateFile.getAbsolutePath());
		System.out.println(md5(generateFile));
		generateFile.delete();
	}

}

/*
 * Converts Android bitmaps and 1-bit BMP files into printer command byte streams in three layouts:
 * a headerless one-bit-per-pixel dump, a single GS v 0 raster command, or a run of ESC *
 * column-image lines. Each path first thresholds pixels to dark or light and packs eight of them
 * into a byte, then rearranges those bytes to suit its command. The ESC * generators build one
 * command per band in a reused array and append a copy of it to the shared static printBuffer,
 * which each generator resets when it starts. Helpers also create QR code bitmaps, center one
 * bitmap over another, and pipe a command string to su.
 */
package com.cydalin.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Holds only static methods and one static buffer. The public methods are thin entry points that
 * pick an encoder by Mode and return a byte array, or null when a file path cannot be read.
 */
public class RasterImageEncoder {

    private static String logTag="common";

    /**
     * Shared by every ESC * generator. Each one resets it to null and then grows it band by band,
     * so one generation must finish before another starts.
     */
    private static byte[] printBuffer=null;

    //GS v 0 raster image
    public static byte[] bitmapToRaster(Bitmap bitmap, int Mode){
        // Mode becomes the m byte of the command. Values of 4 and above are reduced modulo 4
        // inside the encoder, so 5 acts as 1.
        return getByteDataFromImage_1D76(bitmap,Mode);
    }

    public static byte[]  filePathToRaster(String filePath, int Mode){
        // Decodes the file with BitmapFactory, so any format it can read works here, unlike the
        // ESC * file paths, which accept only 1-bit BMP.
        return getByteDataFromFile_1D76(filePath,Mode);
    }

    public static boolean runCmd(String RunCmd){
        // True only when su starts, takes the whole string on its input and exits with status 0.
        // An empty string returns false without starting any process.
        return execRootCommand(RunCmd);
    }

    //ESC * column images; Mode=144 sends two 8-dot bands per pass
    public static byte[]   bitmapToRasterByMode(Bitmap bitmap, int Mode){
        // 144 is a separate two-band layout, not an ESC * m value. The values 0-7 and 72 pick
        // Type, bytes per column and line ending in getByteDataFromImage_1B2A, and any other value
        // falls to its default: m 0, one byte per column and no line ending.
        if(Mode==144)
            return getByteDataFromImage_144(bitmap);
        return   getByteDataFromImage_1B2A(bitmap,Mode);
    }

    public static byte[]  filePathToRasterByMode(String filePath, int Mode){
        // The same routing as bitmapToRasterByMode, but the source is a 1-bit BMP file read
        // directly, without BitmapFactory.
        if(Mode==144)
            return ReadBmpFromFile_144(filePath);
        return ReadBmpFromFile(filePath,Mode);
    }

    public static byte[]  bitmapToRasterDefault(Bitmap BmpObj) {
        // Returns only packed rows with no command bytes around them, and here a set bit means a
        // light pixel.
        return BmpToPrintData(BmpObj);
    }

    public static byte[] byteArraysToBytes(byte[] first, byte[] second) {
        // A null first array counts as empty; the second array must not be null.
        return byteConcat(first, second);
    }

    private static boolean execRootCommand(String RunCmd) {
        // Only the empty string is rejected here.
        if("".equals(RunCmd)){
            Log.e(logTag, "RunCmd is null");
            return false;
        }

       Process process=null;
       try{
           //注意获取ROOT权限
           process =new ProcessBuilder("/system/bin/su").redirectErrorStream(true).start();
           OutputStream outputStream = process.getOutputStream();
           outputStream.write(RunCmd.getBytes());
           //su reads commands until end of input
           outputStream.close();
           //its output is read to the end, so su never blocks on a full pipe
           InputStream inputStream = process.getInputStream();
           while(inputStream.read()!=-1){
           }
           // waitFor is reached only after the output reaches end of stream. A non-zero exit
           // status falls through to return false.
           int result=process.waitFor();
           if(result==0)
               return true;
       }catch (IOException e) {
           e.printStackTrace();
       }catch (InterruptedException e) {
           e.printStackTrace();
       }finally {
           //releases the process and its streams
           if(process!=null)
               process.destroy();
       }
        // Reached on a non-zero exit status or after a caught IOException or InterruptedException.
        return false;
    }


    //---------- 无压缩, 位图保存 ---------- //
    //No header: one bit per pixel, 1 = white
    private static byte[] BmpToPrintData(Bitmap bmpObj){
        int w=bmpObj.getWidth();
        int h=bmpObj.getHeight();

        int Xs=w;

        // Each row takes (w+7)/8 bytes with no alignment beyond the byte. For w = 10 that is 2
        // bytes per row, and the last 6 bits of each row are padding pixels read as white, so they
        // pack as 1.
        byte[] bmpByte = new byte[(Xs + 7) / 8 * h];     //实体位图数据

        int[] Rgba = new int[8];
        for (int y = 0; y < h; y++) {
            for (int k = 0; k < (Xs + 7) / 8; k++) {
                for (int i = 0; i < 8; i++) {
                    int colPx = k * 8 + i;
                    int BmpColor = (colPx >= Xs) ? Color.WHITE : bmpObj.getPixel(colPx, y);
                    int alpha = Color.alpha(BmpColor);
                    int red = Color.red(BmpColor);
                    int green = Color.green(BmpColor);
                    int blue = Color.blue(BmpColor);
                    // A pixel counts as dark when it equals Color.BLACK, or when it is fully
                    // opaque with any channel under 128. Opaque pure red (255,0,0) is dark, opaque
                    // (200,200,200) is light, and half-transparent black is light because its
                    // alpha is not 255.
                    if ((BmpColor == Color.BLACK) || (alpha == 255 && (red < 128 || green < 128 || blue < 128)))
                        Rgba[i] = 0;
                    else
                        Rgba[i] = 1;
                }

                //实体位图⇒RGB值打包 8位
                byte mag = (byte) (Rgba[0] * 128 + Rgba[1] * 64 + Rgba[2] * 32 + Rgba[3] * 16 + Rgba[4] * 8 + Rgba[5] * 4 + Rgba[6] * 2 + Rgba[7]);
                // Rgba[0] is the most significant bit, so the leftmost pixel of the group lands in
                // bit 7. A light pixel, then a dark one, then six light ones give 0b10111111 =
                // 0xBF. Rows are stored top first.
                bmpByte[y * ((Xs + 7) / 8) + k] = mag;
            }
        }
        return bmpByte;
    }

    //---------- GS v 0 ---------- //
    //Images wider than 832 dots are scaled down; 1 = black
    private static byte[] getByteDataFromImage_1D76(Bitmap bitmap,int Mode) {
        // Modes 4 and up fold into 0-3 by remainder, so 6 sends m = 2.
        if(Mode>=4){
            Mode=Mode%4;
        }
        int  BmpColor;
        int  imageWidth   = bitmap.getWidth();
        int  imageHeight  = bitmap.getHeight();
        final  int RasterWO = 32;//默认32对齐

        // Wider images are resampled to 832 dots, keeping the aspect ratio with integer division
        // and bilinear filtering: 1000 x 500 becomes 832 x 416.
        if(imageWidth>832){
            int newWidth=832;
            int newHeight=832*imageHeight/imageWidth;
            bitmap= Bitmap.createScaledBitmap(bitmap,newWidth,newHeight,true);//可选滤波
            imageWidth=newWidth;
            imageHeight=newHeight;
        }

        //预先计算需要生成数据行宽, 请参见RasterWO基数
        int Xs = imageWidth;
        // Rounds the width up to a multiple of RasterWO (32) dots. 100 gives 131/8 = 16 bytes,
        // then 16/4*4 = 16 bytes, so 128 dots; 832 stays 832.
        int nRealCol   = ((Xs+RasterWO-1)/8)/(RasterWO/8) * (RasterWO/8) * 8;  //续值补齐方式

        int nRealRow = imageHeight;

        // 8 header bytes, then nRealCol/8 bytes per row. For 128 x 50 that is 8 + 16*50 = 808
        // bytes.
        byte[] bmpByte=new byte[8+ nRealRow*nRealCol/8];
        // GS v 0 header: 1D 76 30, then m, then the width in bytes and the height in dots, each
        // written as low byte then high byte.
        bmpByte[0] = 0x1D;
        bmpByte[1] = 0x76;
        bmpByte[2] = 0x30;
        bmpByte[3] = (byte)Mode;

        // For 128 dots the width is 16 bytes, so xL = 16 and xH = 0. A height of 300 gives yL = 44
        // and yH = 1.
        bmpByte[4] = (byte)(nRealCol/8 % 256);
        bmpByte[5] = (byte)(nRealCol/8 / 256);
        bmpByte[6] = (byte)(nRealRow % 256);
        bmpByte[7] = (byte)(nRealRow / 256);

        int[] Rgba=new int[8];
        for (int y = 0; y < nRealRow; y++) {
            for (int k = 0; k < nRealCol/8; k++) {
                for (int i = 0; i < 8; i++) {
                    int colPx= k * 8 + i;
                    // Columns past the real width read as white, so the padding bits print
                    // nothing.
                    BmpColor = (colPx >=Xs) ?  Color.WHITE : bitmap.getPixel(colPx, y);
                    int alpha = Color.alpha(BmpColor);
                    int red = Color.red(BmpColor);
                    int green = Color.green(BmpColor);
                    int blue = Color.blue(BmpColor);
                    // Same threshold as the other encoders, but here dark packs as 1, because GS v
                    // 0 marks a printed dot with a set bit. This is the opposite of the
                    // intermediate buffers the ESC * paths use.
                    if ((BmpColor == Color.BLACK) || (alpha == 255 && (red < 128 || green < 128 || blue < 128)))
                        Rgba[i] = 1;
                    else
                        Rgba[i] = 0;
                }

                //实体位图⇒RGB值打包 8位
                byte mag=(byte)(Rgba[0]*128+Rgba[1]*64+Rgba[2]*32+Rgba[3]*16+Rgba[4]*8+Rgba[5]*4+Rgba[6]*2+Rgba[7]);
                // The +8 skips the header; rows follow each other with no gap.
                bmpByte[8+y*(nRealCol/8)+k]= mag;
            }
        }
        Log.v(logTag, String.format("1D76:%dx%d, %d bytes", nRealCol, nRealRow, bmpByte.length));
        return bmpByte;
    }

    //null when the file is missing or can't be decoded, as ReadBmpFromFile gives
    private static byte[] getByteDataFromFile_1D76(String ImgPath, int Mode){
        Bitmap bitmap=BitmapFactory.decodeFile(ImgPath);
        // The decoded bitmap can be any size, since widths over 832 dots are scaled inside the
        // encoder.
        return bitmap==null ? null : getByteDataFromImage_1D76(bitmap, Mode);
    }

    //Reads a 1-bit BMP file and sends it as ESC * passes of two 8-dot bands
    private static byte[] ReadBmpFromFile_144(String pathName){
        // Reset first, because appendToBuffer adds to whatever the previous ESC * call left
        // behind.
        printBuffer=null;
        File f=new File(pathName);
        FileInputStream in=null;
        try {
            in=new FileInputStream(f);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        // 54 bytes cover the 14-byte BMP file header and the 40-byte info header. Width sits at
        // offset 18, height at 22 and bits per pixel at 28, all little-endian.
        int readCountSum=54;
        byte[] fileBuf = new byte[readCountSum];
        int i=0,j=0,k=0;
        int intBMPWidth=0,intBMPHeight=0;//real bitmap
        int realCol=0,realRow=0;
        byte[] oneRowBuf=null;//One byte of real bmp
        int Type=0x01;//ESC * 模式
        int Bands=2;//每次发送的8点行数
        int[] mask = new int[8];//掩模用于读取一个字节的位
        try {
            in.read(fileBuf,0,readCountSum);

            // Only 1 bit per pixel is accepted; any other depth closes the file and returns null.
            // The test looks only at the low byte of the two-byte depth field.
            if(fileBuf[28]==(byte)1){
                //计算宽度
                intBMPWidth = (fileBuf[18]>=0?fileBuf[18]:256+fileBuf[18])
                        +(fileBuf[19]>=0?fileBuf[19]:256+fileBuf[19])*256
                        +(fileBuf[20]>=0?fileBuf[20]:256+fileBuf[20])*256*256
                        +(fileBuf[21]>=0?fileBuf[21]:256+fileBuf[21])*256*256*256;
                //计算高度
                intBMPHeight = (fileBuf[22]>=0?fileBuf[22]:256+fileBuf[22])
                        +(fileBuf[23]>=0?fileBuf[23]:256+fileBuf[23])*256
                        +(fileBuf[24]>=0?fileBuf[24]:256+fileBuf[24])*256*256
                        +(fileBuf[25]>=0?fileBuf[25]:256+fileBuf[25])*256*256*256;

                // Each header byte is mapped from signed to 0-255 before weighting, so bytes 80 01
                // 00 00 read as width 384. realCol rounds the width up to a multiple of 32 dots,
                // which equals the 4-byte row stride of a 1-bit BMP: width 100 gives 128 dots, 16
                // bytes per file row.
                realCol=((intBMPWidth+31)/8/4*4)*8;
                // Height is rounded up to whole 16-row passes, so 50 becomes 64.
                realRow=((intBMPHeight+15)/16*16);

                // One bit per dot, rows top to bottom. A clear bit later becomes a printed dot and
                // a set bit stays blank.
                byte[] patternBuf =new byte[realCol*realRow/8];

                //skip the color table
                in.read(fileBuf,0,8);
                // Assumes the pixel data begins right after the two-entry palette, at byte 62,
                // because the data offset in the header is not consulted.
                oneRowBuf=new byte[realCol/8];

                // File rows come bottom row first, so file row i is stored at buffer row
                // height-1-i; with height 3, row 0 goes to buffer row 2. Rows from the height up
                // to realRow are filled with 0xff and print blank.
                for(i=0;i<realRow;i++) {
                    if(i<intBMPHeight) {
                        in.read(oneRowBuf, 0, realCol / 8);
                        // Bytes after the last real pixel become 0xff. When the width is not a
                        // multiple of 8, the partly used byte keeps its first width%8 bits and
                        // gets 1s after them: for width 100, byte 12 keeps 4 bits and bytes 13-15
                        // become 0xff.
                        if (intBMPWidth % 8== 0) {
                            for (j = 0; j < realCol / 8 - intBMPWidth / 8; j++) {
                                oneRowBuf[intBMPWidth / 8 + j] = (byte) 0xff;
                            }
                        } else {
                            for (j = 0; j < realCol / 8 - intBMPWidth / 8 - 1; j++) {
                                oneRowBuf[intBMPWidth / 8 + 1 + j] = (byte) 0xff;
                            }
                            oneRowBuf[intBMPWidth / 8] = maskLeadingBits( oneRowBuf[intBMPWidth / 8],intBMPWidth % 8);
                        }
                        //每8个bit(扫描列)为一组
                        for (j = 0; j < realCol/8; j++) {
                            patternBuf[(intBMPHeight-i-1) * (realCol/8) + j] = oneRowBuf[j];
                        }
                    }
                    else{
                        for(j=0;j<realCol/8;j++) {
                            patternBuf[i * (realCol / 8) + j] = (byte) 0xff;
                        }
                    }
                }
                in.close();

                // rc and rs are the low and high bytes of the dot count, so dots equals realCol:
                // 384 gives rc = 128 and rs = 1.
                int rs=realCol/256;
                int rc=realCol%256;
                int dots=rs*256+rc;
                // Each pass holds two commands, each made of 5 header bytes, dots data bytes and 4
                // trailing bytes, so dots + 9 bytes each. For 128 dots that is 274 bytes, with the
                // second command starting at 137.
                int lineLen=(dots+9)*Bands;
                byte[] command=new byte[lineLen];
                for(i=0;i<lineLen;i++)
                    command[i]=(byte)0xff;
                //two ESC * commands, each followed by CR and ESC J
                command[0]=0x1B;
                command[1]=0x2A;
                command[2]=(byte)Type;
                command[3]=(byte)rc;//点宽
                command[4]=(byte)rs;
                // The first command ends with CR and ESC J 1 and the second with CR and ESC J 15,
                // so one pass feeds 16 in total across its 16 rows.
                command[5+dots]=13;
                command[6+dots]=27;
                command[7+dots]=74;
                command[8+dots]=1;
                command[9+dots]=0x1B;
                command[10+dots]=0x2A;
                command[11+dots]=(byte)Type;
                command[12+dots]=(byte)rc;
                command[13+dots]=(byte)rs;
                command[lineLen-4]=13;
                command[lineLen-3]=27;
                command[lineLen-2]=74;
                command[lineLen-1]=15;

                //获取每列2个8位的字节然后转换为2进制(共16点)判断
                mask[0] = 0x80;
                mask[1] = 0x40;
                mask[2] = 0x20;
                mask[3] = 0x10;
                mask[4] = 0x08;
                mask[5] = 0x04;
                mask[6] = 0x02;
                mask[7] = 0x01;
                byte[] lineMax=new byte[8*Bands];//装填数据缓存
                // One iteration per 16-row pass. The same command array is rewritten each time;
                // this works because appendToBuffer copies it and every data byte is overwritten
                // on each pass.
                for(int y=0;y<realRow/8/Bands;y++){
                    int linesPtr=0;
                    for(j=0;j<dots/8;j++) {
                        for (int m = 0; m < 8 * Bands; m++) {
                            // lineMax[m] is byte column j of row y*16+m, so it holds 8 dot columns
                            // for all 16 rows of the pass.
                            lineMax[m] = patternBuf[(y*8*Bands + m) * realCol/8  + j];
                        }
                        // For dot column 8j+k, each output byte takes eight rows with the topmost
                        // in bit 7, and a clear source bit becomes a set dot bit.
                        for (k = 0; k < 8; k++){
                            //even rows go to the first command, odd rows to the second
                            int p1= (((lineMax[0] & mask[k]) == 0x00) ? 1 : 0);
                            int p2= (((lineMax[2] & mask[k]) == 0x00) ? 1 : 0);
                            int p3= (((lineMax[4] & mask[k]) == 0x00) ? 1 : 0);
                            int p4= (((lineMax[6] & mask[k]) == 0x00) ? 1 : 0);
                            int p5= (((lineMax[8] & mask[k]) == 0x00) ? 1 : 0);
                            int p6= (((lineMax[10] & mask[k]) == 0x00) ? 1 : 0);
                            int p7= (((lineMax[12] & mask[k]) == 0x00) ? 1 : 0);
                            int p8= (((lineMax[14] & mask[k]) == 0x00) ? 1 : 0);
                            int q1= (((lineMax[1] & mask[k]) == 0x00) ? 1 : 0);
                            int q2= (((lineMax[3] & mask[k]) == 0x00) ? 1 : 0);
                            int q3= (((lineMax[5] & mask[k]) == 0x00) ? 1 : 0);
                            int q4= (((lineMax[7] & mask[k]) == 0x00) ? 1 : 0);
                            int q5= (((lineMax[9] & mask[k]) == 0x00) ? 1 : 0);
                            int q6= (((lineMax[11] & mask[k]) == 0x00) ? 1 : 0);
                            int q7= (((lineMax[13] & mask[k]) == 0x00) ? 1 : 0);
                            int q8= (((lineMax[15] & mask[k]) == 0x00) ? 1 : 0);
                            // linesPtr indexes the first command's data; the second command's data
                            // starts at dots+14, so both get the same column at the same offset.
                            command[5+ linesPtr] = (byte)(p1 * 128 + p2 * 64 + p3 * 32 + p4 * 16+ p5 * 8+ p6 * 4+ p7 * 2+ p8);
                            command[dots+9+5+ linesPtr] = (byte)(q1 * 128 + q2 * 64 + q3 * 32 + q4 * 16+ q5 * 8+ q6 * 4+ q7 * 2+ q8);
                            linesPtr++;
                        }
                    }
                    appendToBuffer(command);
                }
                Log.v(logTag,String.format("300K144:%dx%d,%d bytes", realCol, realRow, printBuffer.length));
                return printBuffer;
            }
            // Reached when the depth byte is not 1.
            in.close();
            Log.e(logTag,"the file format is wrong!");
            return  null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(logTag,"Get file data exception!");
            return null;
        }
    }

    //Reads a 1-bit BMP file and sends it as ESC * lines
    private static byte[] ReadBmpFromFile(String pathName,int Mode){
        // Reset first so that the result holds only this image.
        printBuffer=null;
        File f=new File(pathName);
        FileInputStream in=null;
        try {
            in=new FileInputStream(f);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        int readCountSum=54;
        byte[] fileBuf = new byte[readCountSum];  // 存放文件数据
        int i=0,j=0,k=0;
        int intBMPWidth=0,intBMPHeight=0;//real bitmap
        int realCol=0,realRow=0;
        byte[] oneRowBuf=null;//One byte of real bmp
        int[] mask = new int[8];//掩模用于读取一个字节的位
        int Type=0x00;//ESC * 模式
        int byteCount=1;//每列字节数
        //Modes 4-7 end each line with LF, mode 72 with CR and ESC J 16
        switch (Mode) {
            // Type is the ESC * m byte and byteCount is the number of bytes per dot column. Modes
            // 0/4 give m 0 and 1/5 give m 1, both with 8 dots per column; 2/6 give m 32 and 3/7
            // give m 33, both with 24 dots per column.
            case 0:
            case 4:
                byteCount = 1;
                Type = 0;
                break;
            case 1:
            case 5:
                Type = 1;
                byteCount = 1;
                break;
            case 2:
            case 6:
                byteCount = 3;
                Type = 32;
                break;
            case 3:
            case 7:
                byteCount = 3;
                Type = 32 + 1;
                break;
            case 72:
                Type = 0;
                byteCount = 1;
                break;
            // Unlisted modes keep the defaults set above: m 0, one byte per column and no line
            // ending.
            default:
                break;
        }
        try {
            in.read(fileBuf,0,readCountSum);

            if(fileBuf[28]==(byte)1){
                //计算宽度
                intBMPWidth = (fileBuf[18]>=0?fileBuf[18]:256+fileBuf[18])
                        +(fileBuf[19]>=0?fileBuf[19]:256+fileBuf[19])*256
                        +(fileBuf[20]>=0?fileBuf[20]:256+fileBuf[20])*256*256
                        +(fileBuf[21]>=0?fileBuf[21]:256+fileBuf[21])*256*256*256;
                //计算高度
                intBMPHeight = (fileBuf[22]>=0?fileBuf[22]:256+fileBuf[22])
                        +(fileBuf[23]>=0?fileBuf[23]:256+fileBuf[23])*256
                        +(fileBuf[24]>=0?fileBuf[24]:256+fileBuf[24])*256*256
                        +(fileBuf[25]>=0?fileBuf[25]:256+fileBuf[25])*256*256*256;

                realCol=((intBMPWidth+31)/8/4*4)*8;
                // Height rounds up to whole bands of 8*byteCount rows: 50 rows give 56 with one
                // byte per column, or 72 with three.
                realRow=((intBMPHeight+(8*byteCount)-1)/(8*byteCount)*(8*byteCount));

                byte[] patternBuf =new byte[realCol*realRow/8];

                //skip the color table
                in.read(fileBuf,0,8);

                oneRowBuf=new byte[realCol/8];

                // Same bottom-up flip and 0xff padding as ReadBmpFromFile_144: file row i lands at
                // buffer row height-1-i.
                for(i=0;i<realRow;i++) {
                    if(i<intBMPHeight) {
                        in.read(oneRowBuf, 0, realCol / 8);
                        if (intBMPWidth % 8== 0) {
                            for (j = 0; j < realCol / 8 - intBMPWidth / 8; j++) {
                                oneRowBuf[intBMPWidth / 8 + j] = (byte) 0xff;
                            }
                        } else {
                            for (j = 0; j < realCol / 8 - intBMPWidth / 8 - 1; j++) {
                                oneRowBuf[intBMPWidth / 8 + 1 + j] = (byte) 0xff;
                            }
                            oneRowBuf[intBMPWidth / 8] = maskLeadingBits( oneRowBuf[intBMPWidth / 8],intBMPWidth % 8);
                        }
                        //每8个bit(扫描列)为一组
                        for (j = 0; j < realCol/8; j++) {
                            patternBuf[(intBMPHeight-i-1) * (realCol/8) + j] = oneRowBuf[j];
                        }
                    }
                    else{
                        for(j=0;j<realCol/8;j++) {
                            patternBuf[i * (realCol / 8) + j] = (byte) 0xff;
                        }
                    }
                }

                in.close();

                int rs=realCol/256;
                int rc=realCol%256;
                int dots=rs*256+rc;
                // Header plus dots*byteCount data bytes, then one byte for LF in modes 4-7 or four
                // bytes for CR ESC J 16 in mode 72. For 128 dots in mode 6 that is 128*3 + 5 + 1 =
                // 390.
                int lineLen=dots*byteCount+5;
                if(Mode>=4 && Mode<=7)lineLen++;
                if(Mode==72)lineLen+=4;
                byte[] command=new byte[lineLen];
                command[0]=0x1B;
                command[1]=0x2A;
                command[2]=(byte)Type;
                command[3]=(byte)rc;//点宽
                command[4]=(byte)rs;
                // Fills the data and any trailer slots with 0xff. The data bytes are all rewritten
                // in each band and the trailer is set below.
                for(i=0;i<lineLen-5;i++)
                    command[5+i]=(byte)0xff;

                //获取每列8根针,然后转换为2进制(共8位,0表示黑色)判断
                mask[0] = 0x80;
                mask[1] = 0x40;
                mask[2] = 0x20;
                mask[3] = 0x10;
                mask[4] = 0x08;
                mask[5] = 0x04;
                mask[6] = 0x02;
                mask[7] = 0x01;

                byte[] lineMax=new byte[8*byteCount];//装填数据缓存
                // One iteration per band of 8*byteCount rows, each emitting one complete ESC *
                // line.
                for(int y=0;y<realRow/8/byteCount;y++){
                    int linesPtr=0;
                    for(j=0;j<dots/8;j++) {
                        for (int m = 0; m < 8*byteCount; m++) {
                            lineMax[m] = patternBuf[(y*8*byteCount + m) * realCol/8  + j];
                        }
                        // For each dot column, the l loop writes byteCount bytes in turn, so the
                        // 24-dot modes send rows 0-7, 8-15 and 16-23 of that column one after
                        // another.
                        for (k = 0; k < 8; k++) {
                            for(int l=0;l<byteCount;l++){
                                int p1= (((lineMax[l*8+0] & mask[k]) == 0x00) ? 1 : 0);
                                int p2= (((lineMax[l*8+1] & mask[k]) == 0x00) ? 1 : 0);
                                int p3= (((lineMax[l*8+2] & mask[k]) == 0x00) ? 1 : 0);
                                int p4= (((lineMax[l*8+3] & mask[k]) == 0x00) ? 1 : 0);
                                int p5= (((lineMax[l*8+4] & mask[k]) == 0x00) ? 1 : 0);
                                int p6= (((lineMax[l*8+5] & mask[k]) == 0x00) ? 1 : 0);
                                int p7= (((lineMax[l*8+6] & mask[k]) == 0x00) ? 1 : 0);
                                int p8= (((lineMax[l*8+7] & mask[k]) == 0x00) ? 1 : 0);
                                int cdata = p1 * 128 + p2 * 64 + p3 * 32 + p4 * 16+ p5 * 8+ p6 * 4+ p7 * 2+ p8 * 1;
                                command[5+ linesPtr] = (byte)(cdata);
                                linesPtr++;
                            }
                        }
                    }
                    // The line ending is written into the trailer slots on every band, after the
                    // data bytes.
                    if(Mode>=4 && Mode<=7)command[lineLen-1]=(byte)10;//行结束符
                    if(Mode==72){
                        command[lineLen-4]=(byte)13;//行结束符
                        command[lineLen-3]=(byte)27;
                        command[lineLen-2]=(byte)74;
                        command[lineLen-1]=(byte)16;
                    }
                    appendToBuffer(command);
                }
                Log.v(logTag,String.format("1B2A:%dx%d,[Type:%d]%d bytes", realCol, realRow, Mode, printBuffer.length));
                return printBuffer;
            }
            // Reached when the depth byte is not 1.
            in.close();
            Log.e(logTag,"the file format is wrong!");
            return  null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(logTag,"Get file data exception!");
            return null;
        }
    }

    private static byte[] getByteDataFromImage_1B2A(Bitmap bitmap,int Mode){
        // Reset first so that the result holds only this image.
        printBuffer=null;

        int Type=0x00;//ESC * 模式
        int byteCount=1;//每列字节数
        //Modes 4-7 end each line with LF, mode 72 with CR and ESC J 16
        switch (Mode) {
            // Same mode table as ReadBmpFromFile: m byte, bytes per column, and LF for modes 4-7
            // or CR ESC J 16 for mode 72.
            case 0:
            case 4:
                byteCount = 1;
                Type = 0;
                break;
            case 1:
            case 5:
                Type = 1;
                byteCount = 1;
                break;
            case 2:
            case 6:
                byteCount = 3;
                Type = 32;
                break;
            case 3:
            case 7:
                byteCount = 3;
                Type = 32 + 1;
                break;
            case 72:
                Type = 0;
                byteCount = 1;
                break;
            default:
                break;
        }

        int imageWidth=bitmap.getWidth();//获取位图的宽
        int imageHeight=bitmap.getHeight();//获取位图的高
        int  BmpColor;
        int[] mask = new int[8];//掩模用于读取一个字节的位

        // Same rounding as the file path: width up to a multiple of 32 dots, height up to whole
        // bands of 8*byteCount rows.
        int realCol=((imageWidth+31)/8/4*4)*8;
        int realRow=((imageHeight+(8*byteCount)-1)/(8*byteCount)*(8*byteCount));

        //准备数据表
        byte[] patternBuf =new byte[realCol*realRow/8];

        //开始转化成字节数组 byte[]
        byte[] oneRowBuf=new byte[(realCol/8)];
        // Bitmap rows are already top first, so row i goes to buffer row i. A light pixel packs as
        // 1, so the band loop below, which turns clear bits into dots, works on this buffer
        // unchanged.
        for(int i=0;i<realRow;i++) {
            if(i<imageHeight) {
                int j=0,k=0;
                for (j = 0; j < realCol / 8; j++) {
                    int[] Rgba = new int[8];
                    for (k = 0; k < 8; k++) {
                        BmpColor = ((j * 8 + k) >=imageWidth) ? Color.WHITE : bitmap.getPixel(j * 8 + k, i);
                        int alpha = Color.alpha(BmpColor);
                        int red = Color.red(BmpColor);
                        int green = Color.green(BmpColor);
                        int blue = Color.blue(BmpColor);
                        if ((BmpColor == Color.BLACK) || (alpha == 255 && (red < 128 || green < 128 || blue < 128)))
                            Rgba[k] = 0;
                        else
                            Rgba[k] = 1;
                    }

                    //实体位图⇒RGB值打包8位
                    byte mag=(byte)(Rgba[0]*128+Rgba[1]*64+Rgba[2]*32+Rgba[3]*16+Rgba[4]*8+Rgba[5]*4+Rgba[6]*2+Rgba[7]);
                    oneRowBuf[j] =mag;
                }
                // Pixels past the width already pack as 1 through Color.WHITE; this step sets the
                // same 0xff padding and trailing bits that the file path needs.
                if (imageWidth % 8== 0) {
                    for (j = 0; j < realCol / 8 - imageWidth / 8; j++) {
                        oneRowBuf[imageWidth / 8 + j] = (byte) 0xff;
                    }
                } else {
                    for (j = 0; j < realCol / 8 - imageWidth / 8 - 1; j++) {
                        oneRowBuf[imageWidth / 8 + 1 + j] = (byte) 0xff;
                    }
                    oneRowBuf[imageWidth / 8] = maskLeadingBits( oneRowBuf[imageWidth / 8],imageWidth % 8);
                }
                //每8个bit(扫描列)为一组
                for (j = 0; j < realCol/8; j++) {
                    patternBuf[i * (realCol/8) + j] = oneRowBuf[j];
                }
            }
            else{
                for(int j=0;j<realCol/8;j++) {
                    patternBuf[i * (realCol / 8) + j] = (byte) 0xff;
                }
            }
        }

        // dots equals realCol, split into its low byte rc and high byte rs.
        int rs=realCol/256;
        int rc=realCol%256;
        int dots=rs*256+rc;
        int lineLen=dots*byteCount+5;
        if(Mode>=4 && Mode<=7)lineLen++;
        if(Mode==72)lineLen+=4;
        // Not prefilled: every data byte is written in each band and the trailer is set after the
        // data.
        byte[] command=new byte[lineLen];
        command[0]=0x1B;
        command[1]=0x2A;
        command[2]=(byte)Type;
        command[3]=(byte)rc;//点宽
        command[4]=(byte)rs;

        //获取每列8根针,然后转换为2进制(共8位,0表示黑色)判断
        mask[0] = 0x80;
        mask[1] = 0x40;
        mask[2] = 0x20;
        mask[3] = 0x10;
        mask[4] = 0x08;
        mask[5] = 0x04;
        mask[6] = 0x02;
        mask[7] = 0x01;

        byte[] lineMax=new byte[8*byteCount];//装填数据缓存
        // One iteration per band; the array is reused because appendToBuffer copies it.
        for(int y=0;y<realRow/8/byteCount;y++){
            int linesPtr=0;
            for(int j=0;j<dots/8;j++) {
                for (int m = 0; m < 8*byteCount; m++) {
                    // lineMax[m] is byte column j of row y*8*byteCount+m.
                    lineMax[m] = patternBuf[(y*8*byteCount + m) * realCol/8  + j];
                }
                for (int k = 0; k < 8; k++) {
                    for(int l=0;l<byteCount;l++){
                        //bit=0表有点,1表无点
                        int p1= (((lineMax[l*8+0] & mask[k]) == 0x00) ? 1 : 0);
                        int p2= (((lineMax[l*8+1] & mask[k]) == 0x00) ? 1 : 0);
                        int p3= (((lineMax[l*8+2] & mask[k]) == 0x00) ? 1 : 0);
                        int p4= (((lineMax[l*8+3] & mask[k]) == 0x00) ? 1 : 0);
                        int p5= (((lineMax[l*8+4] & mask[k]) == 0x00) ? 1 : 0);
                        int p6= (((lineMax[l*8+5] & mask[k]) == 0x00) ? 1 : 0);
                        int p7= (((lineMax[l*8+6] & mask[k]) == 0x00) ? 1 : 0);
                        int p8= (((lineMax[l*8+7] & mask[k]) == 0x00) ? 1 : 0);
                        int cdata = p1 * 128 + p2 * 64 + p3 * 32 + p4 * 16+ p5 * 8+ p6 * 4+ p7 * 2+ p8 * 1;
                        command[5+ linesPtr] = (byte)(cdata);
                        linesPtr++;
                    }
                }
            }
            // The line ending is rewritten in each band after the data.
            if(Mode>=4 && Mode<=7)command[lineLen-1]=(byte)10;//行结束符
            if(Mode==72){
                command[lineLen-4]=(byte)13;//行结束符
                command[lineLen-3]=(byte)27;
                command[lineLen-2]=(byte)74;
                command[lineLen-1]=(byte)16;
            }
            appendToBuffer(command);
        }

        Log.v(logTag,String.format("1B2A:%dx%d,[type:%d] %d bytes", realCol, realRow, Mode, printBuffer.length));
        return printBuffer;
    }

    //Sends the bitmap as ESC * passes of two 8-dot bands
    private static byte[] getByteDataFromImage_144(Bitmap bitmap){
        // Reset first so that the result holds only this image.
        printBuffer=null;

        int Type=0x01;//ESC * 模式
        int Bands=2;//每次发送的8点行数

        int imageWidth=bitmap.getWidth();//获取位图的宽
        int imageHeight=bitmap.getHeight();//获取位图的高
        int  BmpColor;

        int realCol=((imageWidth+31)/8/4*4)*8;
        // Height is rounded up to whole 16-row passes, so 50 becomes 64.
        int realRow=((imageHeight+15)/16*16);

        //准备数据表
        byte[] patternBuf =new byte[realCol*realRow/8];

        //开始转化成字节数组 byte[]
        byte[] oneRowBuf=new byte[(realCol/8)];

        // Rows are already top first, and light pixels pack as 1, as in getByteDataFromImage_1B2A.
        for(int i=0;i<realRow;i++) {
            if(i<imageHeight) {
                int j=0,k=0;
                for (j = 0; j < realCol / 8; j++) {
                    int[] Rgba = new int[8];
                    for (k = 0; k < 8; k++) {
                        BmpColor = ((j * 8 + k) >=imageWidth) ? Color.WHITE : bitmap.getPixel(j * 8 + k, i);
                        int alpha = Color.alpha(BmpColor);
                        int red = Color.red(BmpColor);
                        int green = Color.green(BmpColor);
                        int blue = Color.blue(BmpColor);
                        if ((BmpColor == Color.BLACK) || (alpha == 255 && (red < 128 || green < 128 || blue < 128)))
                            Rgba[k] = 0;
                        else
                            Rgba[k] = 1;
                    }

                    //实体位图⇒RGB值打包8位
                    byte mag=(byte)(Rgba[0]*128+Rgba[1]*64+Rgba[2]*32+Rgba[3]*16+Rgba[4]*8+Rgba[5]*4+Rgba[6]*2+Rgba[7]);
                    oneRowBuf[j] =mag;
                }
                if (imageWidth % 8== 0) {
                    for (j = 0; j < realCol / 8 - imageWidth / 8; j++) {
                        oneRowBuf[imageWidth / 8 + j] = (byte) 0xff;
                    }
                } else {
                    for (j = 0; j < realCol / 8 - imageWidth / 8 - 1; j++) {
                        oneRowBuf[imageWidth / 8 + 1 + j] = (byte) 0xff;
                    }
                    oneRowBuf[imageWidth / 8] = maskLeadingBits( oneRowBuf[imageWidth / 8],imageWidth % 8);
                }
                //每8个bit(扫描列)为一组
                for (j = 0; j < realCol/8; j++) {
                    patternBuf[i * (realCol/8) + j] = oneRowBuf[j];
                }
            }
            else{
                for(int j=0;j<realCol/8;j++) {
                    patternBuf[i * (realCol / 8) + j] = (byte) 0xff;
                }
            }
        }

        int rs=realCol/256;
        int rc=realCol%256;
        int dots=rs*256+rc;
        // Two commands of dots + 9 bytes each: 5 header bytes, dots data bytes and a 4-byte CR ESC
        // J trailer.
        int lineLen=(dots+9)*Bands;
        byte[] command=new byte[lineLen];
        //two ESC * commands, each followed by CR and ESC J
        command[0]=0x1B;
        command[1]=0x2A;
        command[2]=(byte)Type;
        command[3]=(byte)rc;//点宽
        command[4]=(byte)rs;
        // The feeds of 1 after the first command and 15 after the second add up to 16, one pass of
        // 16 rows.
        command[5+dots]=13;
        command[6+dots]=27;
        command[7+dots]=74;
        command[8+dots]=1;
        command[9+dots]=0x1B;
        command[10+dots]=0x2A;
        command[11+dots]=(byte)Type;
        command[12+dots]=(byte)rc;
        command[13+dots]=(byte)rs;
        command[lineLen-4]=13;
        command[lineLen-3]=27;
        command[lineLen-2]=74;
        command[lineLen-1]=15;

        //获取每列2个8位的字节然后转换为2进制(共16点)判断
        //掩模用于读取一个字节的位
        int[] mask = new int[8];

        mask[0] = 0x80;
        mask[1] = 0x40;
        mask[2] = 0x20;
        mask[3] = 0x10;
        mask[4] = 0x08;
        mask[5] = 0x04;
        mask[6] = 0x02;
        mask[7] = 0x01;

        byte[] lineMax=new byte[16];//装填数据缓存

        // One iteration per 16-row pass. Even rows of the pass fill the first command and odd rows
        // fill the second.
        for(int y=0;y<realRow/8/Bands;y++){
            int linesPtr=0;
            for(int i=0;i<dots/8;i++) {
                // lineMax[m] is byte column i of row y*16+m.
                for (int m = 0; m < 8*Bands; m++) {
                    lineMax[m] = patternBuf[(y*8*Bands + m) * realCol/8  + i];
                }
                for (int k = 0; k < 8; k++) {
                    //even rows go to the first command, odd rows to the second
                    int p1= (((lineMax[0] & mask[k]) == 0x00) ? 1 : 0);
                    int p2= (((lineMax[2] & mask[k]) == 0x00) ? 1 : 0);
                    int p3= (((lineMax[4] & mask[k]) == 0x00) ? 1 : 0);
                    int p4= (((lineMax[6] & mask[k]) == 0x00) ? 1 : 0);
                    int p5= (((lineMax[8] & mask[k]) == 0x00) ? 1 : 0);
                    int p6= (((lineMax[10] & mask[k]) == 0x00) ? 1 : 0);
                    int p7= (((lineMax[12] & mask[k]) == 0x00) ? 1 : 0);
                    int p8= (((lineMax[14] & mask[k]) == 0x00) ? 1 : 0);
                    int q1= (((lineMax[1] & mask[k]) == 0x00) ? 1 : 0);
                    int q2= (((lineMax[3] & mask[k]) == 0x00) ? 1 : 0);
                    int q3= (((lineMax[5] & mask[k]) == 0x00) ? 1 : 0);
                    int q4= (((lineMax[7] & mask[k]) == 0x00) ? 1 : 0);
                    int q5= (((lineMax[9] & mask[k]) == 0x00) ? 1 : 0);
                    int q6= (((lineMax[11] & mask[k]) == 0x00) ? 1 : 0);
                    int q7= (((lineMax[13] & mask[k]) == 0x00) ? 1 : 0);
                    int q8= (((lineMax[15] & mask[k]) == 0x00) ? 1 : 0);
                    // First command data starts at 5 and the second at dots+14, with the same
                    // offset for the same dot column.
                    command[5+ linesPtr] = (byte)(p1 * 128 + p2 * 64 + p3 * 32 + p4 * 16+ p5 * 8+ p6 * 4+ p7 * 2+ p8);
                    command[dots+9+5+ linesPtr] = (byte)(q1 * 128 + q2 * 64 + q3 * 32 + q4 * 16+ q5 * 8+ q6 * 4+ q7 * 2+ q8);
                    linesPtr++;
                }
            }
            // The array is reused for the next pass, so the copy made here is what keeps this
            // pass.
            appendToBuffer(command);
        }

        Log.v(logTag,String.format("300K144:%dx%d,%d bytes", realCol, realRow, printBuffer.length));
        return printBuffer;
    }

    public static Bitmap createQRCode(String QR, int BmpWidth, int BmpHeight) throws WriterException {
        // Null or empty text returns null instead of calling the encoder.
        if (QR == null || QR.equals(""))
            return null;

        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        // Character set hint, so that non-ASCII text is encoded as UTF-8 bytes.
        hst.put(EncodeHintType.CHARACTER_SET,"UTF-8");
        QRCodeWriter writer=new QRCodeWriter();
        // Any WriterException from the encoder propagates to the caller.
        BitMatrix matrix = writer.encode(
                QR, BarcodeFormat.QR_CODE,
                BmpWidth, BmpHeight, hst);

        int[] pixels = new int[BmpWidth * BmpHeight];
        // Set modules become opaque black and clear ones opaque white, stored row-major at index
        // y*BmpWidth+x.
        for (int y = 0; y < BmpHeight; y++) {
            for (int x = 0; x < BmpWidth; x++) {
                if (matrix.get(x, y))
                    pixels[y * BmpWidth + x] = Color.BLACK;
                else
                    pixels[y * BmpWidth + x] = Color.WHITE;
            }
        }

        // createQRCode bitmap
        Bitmap bitmap = Bitmap.createBitmap(BmpWidth, BmpHeight, Bitmap.Config.ARGB_8888);
        // Stride BmpWidth matches the row-major layout of pixels.
        bitmap.setPixels(pixels, 0, BmpWidth, 0, 0, BmpWidth, BmpHeight);
        return bitmap;
    }
    public static Bitmap overLayBitmap(Bitmap photoDraw, Bitmap photoDrawLogo){
        // A null base returns null. The logo is drawn without a null check.
        if(photoDraw==null)
            return null;

        // The result has the size of the base bitmap, so any part of the logo outside it is
        // clipped.
        Bitmap bmpFinal=Bitmap.createBitmap(photoDraw.getWidth(),photoDraw.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmpFinal);

        canvas.drawBitmap(photoDraw,0,0, null);
        // Centered by integer halves: a 400 x 400 base with an 80 x 80 logo puts the logo at
        // (160,160). A larger logo gets negative offsets.
        canvas.drawBitmap(photoDrawLogo, (photoDraw.getWidth()-photoDrawLogo.getWidth())/2,(photoDraw.getHeight()-photoDrawLogo.getHeight())/2, null);

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bmpFinal;
    }

    //Pads the last partial byte of a row: bits from position validBits onward become 1
    private static byte maskLeadingBits(byte cByte,int validBits){
        int  i;
        int mask[] = new int[8];

        mask[0] = 0x80;
        mask[1] = 0x40;
        mask[2] = 0x20;
        mask[3] = 0x10;
        mask[4] = 0x08;
        mask[5] = 0x04;
        mask[6] = 0x02;
        mask[7] = 0x01;

        int pByte[] = new int[8];

        // Bit i counts from the most significant end, so validBits 3 keeps bits 7-5 and forces
        // bits 4-0 to 1.
        for (i = 0; i < 8; i++)
            if(i<validBits) {
                pByte[i] = ((cByte & mask[i]) != 0 ? 1 : 0);
            }
            else{
                pByte[i] = 1;
            }

        // For 0xA0 with validBits 3, the bits 1,0,1 are kept and five 1s follow, giving 0xBF.
        // tByte is a byte, so += narrows each sum; for 0xFF it ends at -1, whose bit pattern is
        // still 0xFF.
        byte tByte=0;
        for(i=0;i<8;i++)
            tByte+=pByte[i]*mask[i];
        return  tByte;
    }
    //-----------------Pull Byte Arrays ---------------//
    private static void appendToBuffer(byte[] value){
        // Allocates a new array and copies both old and new bytes, so the caller can reuse value
        // afterwards.
        printBuffer=byteConcat(printBuffer, value);
    }

    //-----------------Help---------------//
    private static byte[] byteConcat(byte[] a,byte[] b){
        byte[] c = null;
        // A null a is treated as empty and yields a copy of b; b must not be null.
        if(a!=null){
            c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
        }
        else{
            c = new byte[b.length];
            System.arraycopy(b, 0, c, 0, b.length);
        }

        return c;
    }


}

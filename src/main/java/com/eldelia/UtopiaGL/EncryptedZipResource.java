/*
 * Reads entries of a zip archive through zip4j, setting a password from JNILib when the archive is
 * encrypted. Callers can ask whether an entry is compressed and how long it is, read a byte range
 * of its decoded content into memory, or extract one file or a directory subtree to disk. Each
 * public method opens the archive again from its path, so no state is shared between calls.
 * Failures come back as false, -1 or null, and stack traces are printed only in debug builds.
 * Extraction rejects entries that would land outside the output folder and skips files already on
 * disk with the entry's size.
 */
package com.eldelia.UtopiaGL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

public class EncryptedZipResource {

    /**
     * True for any method other than STORE; a missing entry or unreadable archive also gives
     * false, so false does not prove the entry is stored. Only the header is read, so no password
     * is set.
     */
    public static boolean isCompressed(String zipPath, String fileName)
    {
        boolean isCompressed = false;

        try
        {
            ZipFile zipFile = new ZipFile(zipPath);

            FileHeader fileHeader = zipFile.getFileHeader(fileName);

            if (fileHeader != null)
            {
                long compressMethod = fileHeader.getCompressionMethod();
                if (compressMethod != Zip4jConstants.COMP_STORE)
                {
                    isCompressed = true;
                }
            }
            else
            {
                UtopiaActivity.logError("isCompressed - Failed to find file header : " + fileName);
                return false;
            }

        }
        catch (ZipException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();
            return false;
        }

        return isCompressed;

    }

    public static int getLength(String zipPath, String fileName)
    {
        try {
            ZipFile zipFile = new ZipFile(zipPath);

            FileHeader fileHeader = zipFile.getFileHeader(fileName);

            if (fileHeader != null)
            {
                // The entry's decoded size, not its size inside the archive; -1 means a missing
                // entry or an archive error.
                return (int)fileHeader.getUncompressedSize();
            }
            else
            {
                UtopiaActivity.logError("getLength - Failed to find file header : " + fileName);
                return -1;
            }

        }
        catch (ZipException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();
            return -1;
        }

    }

    /**
     * Returns numBytes of decoded content starting offsetBytes into the entry, or null on failure.
     * The array always has numBytes length: if the entry ends early the tail stays zero, and the
     * real count appears only in the debug log.
     */
    public static byte[] readEncryptedFile(String zipPath, String fileName, int offsetBytes, int numBytes)
    {
        byte[] output = null;
        ZipInputStream inputStream = null;

        try
        {
            ZipFile zipFile = new ZipFile(zipPath);
            // The password is set only for encrypted archives; plain ones are read without it.
            if (zipFile.isEncrypted())
                zipFile.setPassword(JNILib.utopiaGetGoogleZipKey());

            FileHeader fileHeader = zipFile.getFileHeader(fileName);
            if (fileHeader == null)
            {
                UtopiaActivity.logError("readEncryptedFile - Failed to find file header : " + fileName);
                return null;
            }

            output = new byte[numBytes];
            inputStream = zipFile.getInputStream(fileHeader);
            // zip4j cuts short reads of a stored AES entry to whole 16-byte blocks (to 0 under 16), and
            // its one-byte read keeps the rest of a block, so it is read through a buffer of whole blocks.
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream, 4096);

            if (offsetBytes == 0)
            {
                // An inflating stream may return fewer than numBytes at a time, so read until full.
                int bytesRead = 0, count;
                while (bytesRead < numBytes && (count = bufferedStream.read(output, bytesRead, numBytes - bytesRead)) != -1)
                    bytesRead += count;
                UtopiaActivity.logDebug("readEncryptedFile - bytes read : "  + bytesRead);
            }
            else
            {
                //call read to skip bytes
                int bytesSkipped = 0;
                // Skipping reads one byte at a time from the buffer over the decrypting stream;
                // bytes past the end are not counted.
                for (int i = 0; i < offsetBytes; i++)
                {
                    // Past the end of the entry, the read returns -1 and the count stops growing,
                    // e.g. an offset of 10 on a 6-byte entry skips 6 and leaves the output all
                    // zeros.
                    if (bufferedStream.read() != -1)
                    {
                        bytesSkipped++;
                    }
                }

                int bytesRead = 0, count;
                // The fill loop stops when the array is full or the stream reports its end.
                while (bytesRead < numBytes && (count = bufferedStream.read(output, bytesRead, numBytes - bytesRead)) != -1)
                    bytesRead += count;
                UtopiaActivity.logDebug("readEncryptedFile - bytes read : "  + bytesRead + ", bytes skipped : " + bytesSkipped + ", file : " + fileName);
            }

            //True only when the requested size equals the whole uncompressed entry
            boolean bReadFileCompletely = numBytes == fileHeader.getUncompressedSize();

            try {
                // zip4j's close takes a flag to skip its CRC check; the check only means something
                // after the whole entry was read, so partial reads skip it.
                inputStream.close(!bReadFileCompletely);
            }
            catch (IOException e)
            {
                UtopiaActivity.logError("readEncryptedFile - Failed to close input stream");
                if (UtopiaActivity.isDebugBuild())
                    e.printStackTrace();
            }
            // Cleared so the finally block does not close the stream a second time.
            inputStream = null;
        }
        catch (ZipException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();

            // Any partly filled array is dropped, so a failure always returns null.
            output = null;
        }
        catch (IOException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();

            output = null;
        }
        finally
        {
            if (inputStream != null)
            {
                try {
                    // Reached only when an exception left the stream open; the read may be
                    // partial, so the CRC check is skipped.
                    inputStream.close(true);
                    inputStream = null;
                }
                catch (IOException e)
                {
                    UtopiaActivity.logError("readEncryptedFile - Failed to close input stream");
                    if (UtopiaActivity.isDebugBuild())
                        e.printStackTrace();
                }
            }
        }

        return output;
    }


    /**
     * Writes one entry to outputPath joined with the entry name. It returns true without writing
     * when a file of the same size is already there, since only size is compared.
     */
    private static boolean extractFile(ZipFile zipFile, FileHeader fileHeader, String outputPath) {
        ZipInputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            String outputFile = outputPath + "/" + fileHeader.getFileName();
            File outputDataFile = new File(outputFile);

            // Entry names such as "../x" are refused here, before any file is deleted or created.
            if (!isInsideFolder(outputDataFile, outputPath))
            {
                UtopiaActivity.logError("extractFile - Entry is outside the output folder : " + fileHeader.getFileName());
                return false;
            }

            if (outputDataFile.exists())
            {
                // A same-size file is kept even if its bytes differ.
                if (outputDataFile.length() == fileHeader.getUncompressedSize())
                {
                    return true;
                }
                else
                {
                    //An existing file with a different size is replaced
                    DeviceUtils.DeleteFile(outputDataFile);
                    outputDataFile = new File(outputFile);
                }
            }

            if(!outputDataFile.getParentFile().exists())
            {
                // mkdirs returning false counts as failure, because the parent was just seen to be
                // missing.
                if(!outputDataFile.getParentFile().mkdirs())
                {
                    UtopiaActivity.logError("extractFile - Failed to create directory : " + outputDataFile.getParentFile().getName());
                    return false;
                }
            }

            inputStream = zipFile.getInputStream(fileHeader);
            fileOutputStream = new FileOutputStream(outputDataFile);

            // The buffer is as large as the whole entry, and at least one byte, so that an empty
            // entry reads -1 at once rather than 0 forever.
            final int BUFF_SIZE = Math.max((int)fileHeader.getUncompressedSize(), 1);
            byte[] buffer = new byte[BUFF_SIZE];
            int noOfBytes = 0;

            // The loop stops at -1; for a non-empty entry the buffer fits the whole entry, so
            // there is usually a single pass.
            while((noOfBytes = inputStream.read(buffer)) != -1){
                fileOutputStream.write(buffer, 0, noOfBytes);
            }

            return true;
        }
        catch (ZipException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();

            if(fileHeader != null)
            {
                // Removes whatever was written at the target path, so a failed extraction leaves
                // no partial file behind.
                DeviceUtils.DeleteFile(new File(outputPath + "/" + fileHeader.getFileName()));
            }
            return false;
        }
        catch (IOException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();

            if(fileHeader != null)
            {
                DeviceUtils.DeleteFile(new File(outputPath + "/" + fileHeader.getFileName()));
            }
            return false;
        }
        finally {

            // The two streams are closed in separate try blocks, so a failure closing the input
            // does not leave the output open; the output is flushed before closing.
            if(inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    UtopiaActivity.logError("extractFile - Failed to close input stream");
                }
            }

            if(fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    UtopiaActivity.logError("extractFile - Failed to close output stream");
                }
            }
        }
    }



    private static boolean isInsideFolder(File file, String folderPath)
    {
        try
        {
            // Canonical paths resolve ".." and symbolic links before comparing; a path that cannot
            // be resolved counts as outside.
            String base = new File(folderPath + "/").getCanonicalPath();
            // The trailing separator stops a sibling prefix from matching, e.g. base "/data/out/"
            // does not accept "/data/outside/x".
            if (!base.endsWith(File.separator))
                base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * A directory entry extracts every file entry under it and stops at the first failure with
     * false, keeping files already written; a file entry goes straight to the private extractFile.
     */
    public static boolean extractFile(String zipPath, String fileToExtract, String outputPath)
    {
        try
        {
            long startTime = System.currentTimeMillis();

            ZipFile zipFile = new ZipFile(zipPath);

            if (zipFile.isEncrypted())
                zipFile.setPassword(JNILib.utopiaGetGoogleZipKey());

            //First try to find the one file.
            FileHeader fileHeader = zipFile.getFileHeader(fileToExtract);

            if (fileHeader != null)
            {
                if (fileHeader.isDirectory())
                {
                    UtopiaActivity.logDebug("extractFile - extractionFilePath : isDirectory");
                    //Extract every file entry below this directory
                    List fileHeaders = zipFile.getFileHeaders();

                    for (int i = 0; i < fileHeaders.size(); i++)
                    {
                        FileHeader nextFileHeader = (FileHeader) fileHeaders.get(i);
                        if (!nextFileHeader.isDirectory())
                        {
                            // Matching is a plain name-prefix test, e.g. "levels/" matches both
                            // "levels/a.bin" and "levels/sub/b.bin".
                            if(nextFileHeader.getFileName().startsWith(fileHeader.getFileName()))
                            {
                                if(!extractFile(zipFile, nextFileHeader, outputPath))
                                    return false;
                            }
                        }
                    }
                    UtopiaActivity.logDebug("extractFile - complete, time taken (ms) : " + (System.currentTimeMillis() - startTime));
                }
                else
                {
                    return extractFile(zipFile, fileHeader, outputPath);
                }
            }
            else
            {
                UtopiaActivity.logError("extractFile - failed to find file header : " + fileToExtract);
                return false;
            }
        }
        catch (ZipException e)
        {
            if (UtopiaActivity.isDebugBuild())
                e.printStackTrace();
            return false;
        }

        // Reached only after a directory extraction has finished every matching entry.
        return true;
    }


}

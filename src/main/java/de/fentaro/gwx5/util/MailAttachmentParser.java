/*
 * Extracts attachments from a raw MIME message file by scanning it line by line and writing each
 * attachment body to its own file in a given directory. parseOnCompletion works as a small state
 * machine: it collects the Content-Disposition, Content-Type and Content-Transfer-Encoding
 * headers, starts writing at the first empty line after an attachment header, and stops at the
 * next line beginning with two dashes. getFileName pulls the name out of a header line in either
 * the filename= form or the percent-encoded filename*= form. Base64 bodies pass through
 * Base64OutputStream, and other encodings are written as raw line bytes. The result lists the
 * name, path and MIME type of each completed attachment.
 */
package de.fentaro.gwx5.util;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.util.compatibility.Base64OutputStream;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.mail.internet.MimeUtility;

/**
 * Parse the given file and create new ones with extracted attachments.
 * Search for Content-Disposition in the file. When it is found, then the file
 * name will be look for. In case no file name found, then the default file_[counter]
 * in the attachment file naming. The counter is increasing for every attachment.
 * 
 */
public class MailAttachmentParser {

    /**
     * Result entry for one saved attachment; path is the absolute file path inside the save
     * directory.
     */
    public static class AttachmentData {
        private String fileName;
        private String path;
        private String mimeType;

        AttachmentData(String fileName, String path, String mimeType) {
            this.fileName = fileName;
            this.path = path;
            this.mimeType = mimeType;
        }

        public String getFileName() {
            return fileName;
        }

        public String getPath() {
            return path;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    private static final String CTE_BASE64 = "base64";
    private static final String CTE_BIT7 = "7bit";
    private static final String CTE_BIT8 = "8bit";
    private static final String CTE_QUOTED_PRINTABLE = "quoted-printable";
    private static final String CTE_BINARY = "binary";
    /**
     * These are tried in this order with contains, so a header line containing several of these
     * names takes the first one listed here.
     */
    private static final String[] CTE_ENCODINGS = new String[] {
            CTE_BASE64, CTE_BIT7, CTE_BIT8, CTE_QUOTED_PRINTABLE, CTE_BINARY
    };

    private File sourceFile;

    public MailAttachmentParser(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Returns null when the line has no usable name. For filename= the value runs to the next
     * semicolon or to the end of the line, with quotes kept: "attachment; filename=\"a.txt\";
     * size=5" gives "\"a.txt\"", and the caller strips the quotes.
     */
    private String getFileName(String headerLine) {
        int fileNamePos = headerLine.indexOf("filename=");
        // Computed before the existence check. When filename= is absent this searches from -1,
        // which indexOf treats as 0, and the else branch recomputes it anyway.
        int fileNameEndPos = headerLine.indexOf(';', fileNamePos);
        String onlyASCIICharacterFileHeader = "filename=";

        String result = null;

        if (fileNamePos > -1)
            result = fileNameEndPos > fileNamePos ? headerLine.substring(
                    fileNamePos + onlyASCIICharacterFileHeader.length(),
                    fileNameEndPos) : headerLine.substring(fileNamePos
                    + onlyASCIICharacterFileHeader.length());
        else {
            // Extended form: the text between the filename*= prefix and the first single quote is
            // used as the charset name for URLDecoder, and the value starts two characters after
            // that quote.
            onlyASCIICharacterFileHeader = "filename*=";
            fileNamePos = headerLine.indexOf(onlyASCIICharacterFileHeader);
            fileNameEndPos = headerLine.indexOf("'", fileNamePos);

            if (fileNameEndPos > -1) {
                fileNameEndPos = headerLine.indexOf("'", fileNameEndPos);
                if (fileNamePos > -1 && fileNameEndPos > fileNamePos) {
                    String charEncoding = headerLine.substring(fileNamePos
                            + onlyASCIICharacterFileHeader.length(),
                            fileNameEndPos);
                    String fileData = headerLine.substring(fileNameEndPos + 2);

                    // An unknown charset is logged and leaves the result null, so later header
                    // lines or a generated name supply the file name.
                    try {
                        result = URLDecoder.decode(fileData, charEncoding);
                    } catch (UnsupportedEncodingException e) {
                        XrmLogger.logger().e(
                                "Unsupported file name encoding: "
                                        + charEncoding
                                        + " for " + fileData);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the source file once. I/O errors are printed and the attachments completed so far are
     * returned, and any stream still open is closed in finally.
     */
    public ArrayList<AttachmentData> parseOnCompletion(File saveDir) {
        ArrayList<AttachmentData> result = new ArrayList<AttachmentData>();
        String line = null;
        BufferedReader br = null;
        // fileReceiving means body lines are being copied; fileHeaderFound means an attachment
        // disposition was seen and the body has not started yet.
        boolean fileReceiving = false;
        boolean fileHeaderFound = false;
        String fileName = null;
        // Numbers unnamed attachments file_1, file_2 and so on; named attachments do not advance
        // it.
        int fileCounter = 1;
        OutputStream os = null;
        AttachmentData fileData = null;
        // Reset to base64 after each attachment, so a part without a transfer-encoding header is
        // treated as base64.
        String CTE = CTE_BASE64;
        String mimeType = null;

        try {
            br = new BufferedReader(new FileReader(sourceFile));

            while ((line = br.readLine()) != null) {
                // After the file receiving the next boundary begins
                if (fileReceiving) {
                    // Any line starting with two dashes ends the body, as MIME boundary lines do.
                    if (line.startsWith("--")) {
                        os.flush();
                        os.close();
                        result.add(fileData);
                        XrmLogger.logger().d(
                                Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
                                "Email attachment file saved: " + fileName);
                        // Cleared after the explicit close, so the finally block does not close
                        // the same stream again.
                        os = null;
                        fileHeaderFound = false;
                        fileReceiving = false;
                        CTE = CTE_BASE64;
                    } else {
                        // readLine strips line breaks. Only base64 input gets a newline back;
                        // other encodings are written as bare line bytes joined without
                        // separators.
                        os.write(line.getBytes());
                        if (CTE_BASE64.equals(CTE))
                            os.write('\n');
                    }

                } else {
                    // Headers are matched anywhere in the line, and a disposition line counts only
                    // if it also mentions attachment or inline.
                    if (line.contains("Content-Disposition:")
                            && (line.contains("attachment") || line.contains("inline"))) {
                        fileName = getFileName(line);
                        fileHeaderFound = true;
                    } else if (line.contains("Content-Type:")) {
                        // 13 is the length of "Content-Type:". The type ends at the first
                        // semicolon, so "Content-Type: image/png; name=a.png" gives "image/png".
                        int mimeTypeStart = line.indexOf("Content-Type:") + 13;
                        int mimeTypeEnd = line.indexOf(';', mimeTypeStart); // Get rid of charset definition
                        // mimeType carries over to later parts until another Content-Type line
                        // replaces it.
                        mimeType = mimeTypeEnd > mimeTypeStart
                                ? line.substring(mimeTypeStart, mimeTypeEnd).trim()
                                : line.substring(mimeTypeStart).trim();
                    } else if (line.contains("Content-Transfer-Encoding:")) {
                        for (String cteEnc : CTE_ENCODINGS)
                            if (line.contains(cteEnc)) {
                                CTE = cteEnc;
                                break;
                            }
                    // Fallback to File name for non ASCII character name
                    } else if (fileHeaderFound) {
                        // The first empty line after the attachment header ends the part headers
                        // and starts the body.
                        if (Utility.isEmpty(line)) {
                            fileReceiving = true;

                            if (fileName == null)
                                fileName = "file_" + (fileCounter++);

                            // remove quotation marks from the file name
                            if (fileName.startsWith("\"") && fileName.endsWith("\""))
                                fileName = fileName.substring(1, fileName.length() - 1);

                            // A lone leading quote is also dropped: filename="a;b.txt" is cut at
                            // the semicolon to "\"a", which becomes "a".
                            if (fileName.startsWith("\""))
                                fileName = fileName.substring(1);

                            // Decodes encoded words in the name and leaves plain names as they
                            // are. A failure here is an IOException, which ends the whole parse.
                            fileName = MimeUtility.decodeText(fileName);

                            XrmLogger.logger().d(
                                    Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
                                    "New email attachment file found: " + fileName);

                            // The path uses Utility.encodeFilename on the name, while fileName
                            // keeps the decoded name for the result and the log.
                            fileData = new AttachmentData(fileName, saveDir.getAbsolutePath()
                                    + File.separatorChar
                                    + Utility.encodeFilename(fileName, true), mimeType);

                            os = new FileOutputStream(new File(fileData.path));

                            // CTE is fixed for this attachment once receiving starts, because
                            // encoding headers are only read while not receiving.
                            if (CTE_BASE64.equals(CTE))
                                os = new Base64OutputStream(os, 0, false);
                        } else
                            if (fileName == null)
                                fileName = getFileName(line);

                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        }
        return result;
    }
}

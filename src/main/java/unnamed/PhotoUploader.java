/*
 * Uploads local photo files and returns the attachments the API saves for them. For each path,
 * uploadPhotos asks the API for an upload server, and uploadPhoto decodes the file, re-encodes it
 * as JPEG, posts it as multipart/form-data and returns the response body; the JSON fields server,
 * photo and hash from that body go to savePhoto. A single instance is created on the first
 * getInstance() call.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploader {
    /**
     * Multipart pieces: each part opens with "--*****" and the body closes with "--*****--".
     */
    String CRLF = "\r\n";
    String boundary = "*****";
    String TWO_HYPHENS = "--";
    private static PhotoUploader instance;

    /**
     * Any exception yields the status message if it was already read, otherwise ""; uploadPhotos
     * then fails with JSONException when parsing that text.
     */
    private String uploadPhoto(String urlString, String fileUrl) {
        String str = "";
        try {
            Bitmap photo = ImageUtil.decodeSampledFile(new File(fileUrl), 800, 800);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 89, jpeg);

            URL url =  new URL(urlString);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+this.boundary);

            DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());
            request.writeBytes(this.TWO_HYPHENS + this.boundary + this.CRLF);
            // The filename field carries the full path passed in.
            request.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\"" + fileUrl + "\"" + this.CRLF);
            request.writeBytes(this.CRLF);

            ByteArrayInputStream fileInputStream = new ByteArrayInputStream(jpeg.toByteArray());

            // Copies in chunks of at most 102400 bytes: a 250000-byte JPEG goes out as 102400,
            // 102400 and 45200, after which the read returns no bytes and the loop ends. The
            // buffer is sized to the first chunk, which no later chunk exceeds.
            int bytesAvailable = Math.min(fileInputStream.available(), 102400);
            int bufferLength = bytesAvailable;
            byte[] buffer = new byte[bytesAvailable];
            int bytesRead = fileInputStream.read(buffer, 0, bufferLength);
            while (bytesRead > 0) {
                request.write(buffer, 0, bufferLength);
                bytesAvailable = Math.min(fileInputStream.available(), 102400);
                bufferLength = bytesAvailable;
                bytesRead = fileInputStream.read(buffer, 0, bufferLength);
            }
            request.writeBytes(this.CRLF);
            request.writeBytes(this.TWO_HYPHENS + this.boundary + this.TWO_HYPHENS + this.CRLF);

            // Blocks until the status line arrives, after the whole body was written.
            httpUrlConnection.getResponseCode(); //Waits for the response
            str = httpUrlConnection.getResponseMessage();
            fileInputStream.close();
            request.flush();
            request.close();
            InputStream uis = new BufferedInputStream(httpUrlConnection.getInputStream(), 8192);
            String contentEncoding = httpUrlConnection.getHeaderField("Content-Encoding");
            // Gzip is detected from the Content-Encoding header, ignoring case, and unwrapped
            // before the body is read as text.
            boolean gzipped = contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip");
            if (gzipped) {
                uis = new GZIPInputStream(uis);
            }

            return StreamUtils.readString(uis);
        }
        catch (Throwable th) {}
        return str;
    }

    public static PhotoUploader getInstance() {
        if(instance == null) {
            instance = new PhotoUploader();
        }
        return instance;
    }

    public List<PhotoAttachment> uploadPhotos(List<String> photoFileNames) throws JSONException {
        VKApiWrapper api = MessengerApp.getInstance().getApi();
        ArrayList<PhotoAttachment> result = new ArrayList<PhotoAttachment>(photoFileNames.size());
        // One upload-server request, one upload and one savePhoto call per path; attachments are
        // appended in input order, and a JSONException stops the batch with no list returned.
        for(String name : photoFileNames) {
            JSONObject jo = new JSONObject(uploadPhoto(api.getPhotoUploadServer(), name));
            result.addAll(api.savePhoto(jo.getString("server"), jo.getString("photo"), jo.getString("hash")));

        }
        return result;
    }
}

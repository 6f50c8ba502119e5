/*
 * Keeps one UTF-8 string in the app's private file "save". load reads the whole file back, and any
 * read failure, such as a file never written, gives an empty string. save replaces the file's
 * content and only logs a write failure.
 */
package ru.evvotra.honestmafia;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

class SaveFile {
    private static final String mFileName = "save";
    private Context context;

    SaveFile(Context context) {
        this.context = context;
    }

    String load() {
        try (FileInputStream in = context.openFileInput(mFileName)) {
            // The buffer is sized from the file channel so that readFully fills it with the entire
            // file in one call.
            byte[] data = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    void save(String data) {
        // MODE_PRIVATE replaces rather than appends, so each save leaves only the latest string.
        try (FileOutputStream out = context.openFileOutput(mFileName, Context.MODE_PRIVATE)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("Save", e.toString());
        }
    }
}

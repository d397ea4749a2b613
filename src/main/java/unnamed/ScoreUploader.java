/*
 * Sends one score to a web endpoint as a form POST on a background thread. The static setters and
 * submitScore must run before start. They store the ids, the password, the URL and the built query
 * in static fields, and the worker started by start sends postData once. Only the thread currently
 * held in worker may clear running and set finished, so an older thread still running after a
 * restart cannot mark the new upload as done. The caller polls the instance field finished.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreUploader implements Runnable {

    static int gameId;
    private static int sgdId;
    private static int clientId;
    private static String password;
    private static String version;
    private static String baseUrl;
    private static String response;
    /**
     * The current worker. run compares its own thread with this field to know whether it still
     * owns running and finished.
     */
    private static Thread worker;
    private static String uploadUrl;
    public static String postData;
    private static boolean running;
    /**
     * Set to true when the owning worker's single attempt ends, whether it succeeded or failed.
     */
    public boolean finished;

    public ScoreUploader() {
        worker = null;
    }

    public static void setGameId(int id) {
        gameId = id;
    }

    public static void setClientId(int id) {
        clientId = id;
    }

    public static void setPassword(String pw) {
        password = pw;
    }

    /**
     * Clearing worker first means startThread always creates a new thread, even if an earlier one
     * is still running.
     */
    public final void start() {
        finished = false;
        worker = null;
        startThread();
    }

    private void startThread() {
        if (worker == null) {
            worker = new Thread(this);
            running = true;
            worker.start();
        }
    }

    // Percent-encodes a form value so it cannot add or alter query fields
    private static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        // Works on bytes from the platform default encoding. For example, "a b" becomes a%20b, and
        // each non-alphanumeric byte becomes three characters.
        byte[] bytes = value.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            int ch = bytes[i] & 0xff;
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                out.append((char) ch);
            } else {
                out.append('%');
                // The high nibble comes first, so byte 0x2F gives "2" and then "F".
                out.append("0123456789ABCDEF".charAt(ch >> 4));
                out.append("0123456789ABCDEF".charAt(ch & 0xf));
            }
        }
        return out.toString();
    }

    /**
     * If a check fails, returns without touching postData or uploadUrl, so a later start sends the
     * previous request. If there is none, that start fails at once and only sets finished. Only
     * playerId is percent-encoded. The other values are appended as they are.
     */
    public static void submitScore(String playerId, int score, String placing) {
        String query;
        if (clientId == -99) {
            return;
        }
        if (password == "") {
            return;
        }
        if (gameId == -99) {
            return;
        }
        query = new StringBuffer().append("gid=").append(gameId).toString();
        query = new StringBuffer().append(query).append("&cid=").append(clientId).toString();
        query = new StringBuffer().append(query).append("&cpw=").append(password).toString();
        // The default sgdId of -99 leaves the sgd field out.
        if (sgdId >= 0) {
            query = new StringBuffer().append(query).append("&sgd=").append(sgdId).toString();
        }
        query = new StringBuffer().append(query).append("&pid=").append(encodeValue(playerId)).toString();
        query = new StringBuffer().append(query).append("&score=").append(Integer.toString(score)).toString();
        query = new StringBuffer().append(query).append("&scp=").append(placing).toString();
        query = new StringBuffer().append(query).append("&rxv=").append(version).toString();

        uploadUrl = new StringBuffer().append(baseUrl).append("rxscadd.php").toString();
        postData = query;
    }

    /**
     * The body runs once. The finally block clears running for the current worker whatever
     * happens, so the loop condition fails after the first attempt.
     */
    public final void run() {
        HttpConnection conn;
        DataInputStream input;
        DataOutputStream output;
        StringBuffer buffer;
        int ch;
        conn = null;
        input = null;
        output = null;
        buffer = new StringBuffer();
        response = "";
        for (Thread current = Thread.currentThread(); worker == current && running;) {
            try {
                // A null postData, or a null URL from a submitScore that never completed, throws
                // here and ends up in the catch below.
                postData.getBytes();
                conn = (HttpConnection) Connector.open(uploadUrl);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                output = conn.openDataOutputStream();
                output.write(postData.getBytes());
                output.close();
                input = new DataInputStream(conn.openInputStream());
                // Reads one byte at a time until the end of the stream, and each byte becomes one
                // char.
                while ((ch = input.read()) != -1) {
                    buffer.append((char) ch);
                }
                response = buffer.toString();
                try {
                    if (response != "") {
                        Integer.parseInt(response.substring(0, 3));
                        response.substring(4, response.length());
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                // A failure ends the attempt. finished is still set in the finally block, so the
                // game leaves state 14.
                if (worker == current) {
                    running = false;
                }
            } finally {
                try {
                    if (conn != null) {
                        conn.close();
                    }
                    conn = null;
                } catch (IOException ioE) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                    input = null;
                } catch (IOException ioE) {
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                    output = null;
                } catch (IOException ioE) {
                }
                // A worker replaced by a newer start() leaves running and finished to the new one.
                if (worker == current) {
                    running = false;
                    finished = true;
                }
            }
        }
    }

    static {
        gameId = -99;
        sgdId = -99;
        clientId = -99;
        password = "";
        version = "11";
        baseUrl = "http://www.rumblex.com/";
        running = false;
    }
}

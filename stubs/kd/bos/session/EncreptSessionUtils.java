// Stand-in for the platform (absent here): session signing of URLs; there is no session here, the URL stays as it is.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url;
    }
}

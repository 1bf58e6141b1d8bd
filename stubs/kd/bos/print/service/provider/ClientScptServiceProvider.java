// Stand-in for the platform (absent here): address of the local print client, from "print.client.url" or http://127.0.0.1:<print.client.port, 8089>.
package kd.bos.print.service.provider;

public class ClientScptServiceProvider {

    public static String getClientLocalServerUrl() {
        String url = System.getProperty("print.client.url");
        if (url != null && !url.trim().isEmpty()) {
            return url.trim();
        }
        return "http://127.0.0.1:" + Integer.getInteger("print.client.port", 8089);
    }
}

package stubserver;

import java.io.IOException;

/** One group of stand-in server paths: answers the requests whose host and path it claims. */
public interface Route {
    boolean handles(String host, String path);

    void handle(Exchange exchange) throws IOException;
}

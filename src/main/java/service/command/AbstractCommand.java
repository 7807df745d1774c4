/*
 * Base servlet for the commands, with two helpers: the CORS allow-origin header echoes the
 * request's Origin, or * when none is sent, and an error goes out as a status plus a UTF-8
 * plain-text body holding only the message.
 */
package service.command;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractCommand extends HttpServlet {
    protected void setAccessControlAllowOriginHeader(final HttpServletRequest req, final HttpServletResponse resp) {
        final String origin = req.getHeader("Origin");
        resp.setHeader("Access-Control-Allow-Origin", origin == null ? "*" : origin);
    }

    protected void displayError(final HttpServletResponse resp, final int status, final String message)
            throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain; charset=utf-8");
        resp.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
    }
}

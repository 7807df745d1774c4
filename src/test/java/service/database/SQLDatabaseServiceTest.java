/*
 * End-to-end tests that start the whole service through Main.start on a free port with a fresh
 * in-memory H2 database per test, then drive the command servlets with java.net.http requests.
 * Each test starts with an empty database, so tests that need data first POST init and then PUT
 * insert bodies. They check status codes, CORS headers, plain-text error messages and substrings
 * of the query JSON and export script. SQLDatabaseService keeps static state across tests, so the
 * one test that stops the role starts it again in finally.
 */
package service.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import service.Main;

class SQLDatabaseServiceTest {
    /**
     * Gives each test its own database name (test1, test2, ...); DB_CLOSE_DELAY=-1 keeps an
     * in-memory H2 database open after its connections close, so reusing one name could carry
     * tables into the next test.
     */
    private static final AtomicInteger databases = new AtomicInteger();
    private final HttpClient client = HttpClient.newHttpClient();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets Jetty bind any free port; schema.json is read relative to the working
        // directory.
        server = Main.start(0, "jdbc:h2:mem:test" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1", "schema.json");
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    private HttpResponse<String> send(final String method, final String command, final String body) throws Exception {
        // With port 0 the real port is known only after start, so it is read back from the first
        // connector.
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // Every command sits under /command/database/; the fixed Origin header lets the CORS test
        // check that it is echoed back.
        final HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/command/database/" + command))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Origin", "http://example.org")
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * init must answer 200 before any insert; each argument is one JSON insert body.
     */
    private void initAndInsert(final String... rows) throws Exception {
        assertEquals(200, send("POST", "init", null).statusCode());
        for (final String row : rows) {
            assertEquals(200, send("PUT", "insert", row).statusCode());
        }
    }

    @Test
    void initCreatesTheSchemasTables() throws Exception {
        // Before init, initiated answers the literal body false, while query and export answer 500
        // with the not-initiated message.
        assertEquals("false", send("GET", "initiated", null).body());
        for (final String command : new String[]{"query", "export"}) {
            final HttpResponse<String> response = send("GET", command, null);
            assertEquals(500, response.statusCode());
            assertEquals("Database is not initiated", response.body());
        }
        initAndInsert();
        assertEquals("true", send("GET", "initiated", null).body());
    }

    @Test
    void queryListsInsertedRows() throws Exception {
        initAndInsert("{\"table\": \"book\", \"values\": {\"title\": \"Dune\", \"pages\": \"412\"}}",
                "{\"table\": \"author\", \"values\": {\"name\": \"Herbert\"}}");
        // The table parameter is a pattern: "bo.*" selects book and leaves author out. Columns are
        // listed with their schema types, and both the values and the row count come back as
        // strings.
        final String books = send("GET", "query?table=bo.*", null).body();
        assertTrue(books.contains("\"table\":\"book\",\"columns\":[{\"name\":\"title\",\"type\":\"VARCHAR(100)\"},{\"name\":\"pages\",\"type\":\"INT\"}]"), books);
        assertTrue(books.contains("\"entries\":[{\"title\":\"Dune\",\"pages\":\"412\"}],\"rows\":\"1\""), books);
        assertFalse(books.contains("author"), books);
        // count_only=true leaves entries empty but still reports the row count.
        assertTrue(send("GET", "query?count_only=true", null).body().contains("\"entries\":[],\"rows\":\"1\""));
    }

    @Test
    void updateChangesTheMatchingRows() throws Exception {
        initAndInsert("{\"table\": \"book\", \"values\": {\"title\": \"Dune\", \"pages\": \"412\"}}",
                "{\"table\": \"book\", \"values\": {\"title\": \"Emma\"}}");
        // oldRow picks only the Emma row, and newRow sets just pages, so Dune keeps 412 and Emma
        // gets pages 300 with its title unchanged.
        assertEquals(200, send("POST", "update", "{\"table\": \"book\", \"oldRow\": {\"title\": \"Emma\"}, \"newRow\": {\"pages\": \"300\"}}").statusCode());
        final String books = send("GET", "query?table=book", null).body();
        assertTrue(books.contains("\"entries\":[{\"title\":\"Dune\",\"pages\":\"412\"},{\"title\":\"Emma\",\"pages\":\"300\"}]"), books);
    }

    @Test
    void deleteRemovesTheMatchingRows() throws Exception {
        initAndInsert("{\"table\": \"book\", \"values\": {\"title\": \"Dune\"}}",
                "{\"table\": \"book\", \"values\": {\"title\": \"Emma\"}}");
        // The body has the insert shape; the row whose title is Dune goes, leaving Emma as the one
        // remaining row.
        assertEquals(200, send("POST", "delete", "{\"table\": \"book\", \"values\": {\"title\": \"Dune\"}}").statusCode());
        final String books = send("GET", "query?table=book", null).body();
        assertTrue(books.contains("\"entries\":[{\"title\":\"Emma\"}],\"rows\":\"1\""), books);
    }

    @Test
    void exportWritesTheTablesAsSQL() throws Exception {
        initAndInsert("{\"table\": \"book\", \"values\": {\"title\": \"Dune\", \"pages\": \"412\"}}",
                "{\"table\": \"author\", \"values\": {\"name\": \"O'Brien\"}}");
        final HttpResponse<String> response = send("GET", "export", null);
        assertEquals("application/sql", response.headers().firstValue("Content-Type").orElse(""));
        assertEquals("attachment; filename=\"database.sql\"", response.headers().firstValue("Content-Disposition").orElse(""));
        // The column types come from the schema, and each statement ends with a newline, so the
        // CREATE and its INSERT must appear back to back.
        assertTrue(response.body().contains("CREATE TABLE book (title VARCHAR(100), pages INT);\n"
                + "INSERT INTO book (title, pages) VALUES ('Dune', '412');\n"), response.body());
        assertTrue(response.body().contains("CREATE TABLE author (name VARCHAR(100));\n"
                + "INSERT INTO author (name) VALUES ('O''Brien');\n"), response.body());
        // With table=author neither book's CREATE nor its INSERT is written.
        assertFalse(send("GET", "export?table=author", null).body().contains("book"));
    }

    @Test
    void optionsAnswerTheCorsHeaders() throws Exception {
        // The preflight echoes the sent Origin and names the method each command accepts: PUT for
        // insert, DELETE for delete.
        final HttpResponse<String> insert = send("OPTIONS", "insert", null);
        assertEquals("http://example.org", insert.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals("PUT", insert.headers().firstValue("Access-Control-Allow-Methods").orElse(""));
        assertEquals("DELETE", send("OPTIONS", "delete", null).headers().firstValue("Access-Control-Allow-Methods").orElse(""));
    }

    @Test
    void invalidRequestsAreRejected() throws Exception {
        initAndInsert();
        // Each case holds a request body and the plain-text message expected with status 400: an
        // unknown table, an unknown column, an empty value, and an empty body.
        final String[][] cases = {
                {"{\"table\": \"film\", \"values\": {\"title\": \"Dune\"}}", "Unknown table: 'film'"},
                {"{\"table\": \"book\", \"values\": {\"isbn\": \"1\"}}", "Unknown columns: [isbn]"},
                {"{\"table\": \"book\", \"values\": {\"title\": \"\"}}", "The given record is empty"},
                {"", "Request body is empty or has an invalid format"},
        };
        for (final String[] invalid : cases) {
            final HttpResponse<String> response = send("PUT", "insert", invalid[0]);
            assertEquals(400, response.statusCode(), invalid[1]);
            assertEquals(invalid[1], response.body());
        }
    }

    @Test
    void stoppedRoleIsNotActivated() throws Exception {
        // Stopping the role makes even the initiated command answer 501; finally starts the role
        // again even when an assertion fails.
        SQLDatabaseService.stop();
        try {
            final HttpResponse<String> response = send("GET", "initiated", null);
            assertEquals(501, response.statusCode());
            assertEquals("Database role is not activated", response.body());
        } finally {
            SQLDatabaseService.start();
        }
    }
}

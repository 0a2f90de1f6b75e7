/*
 * Command-line demo that logs in to an Ext Direct back end over HTTPS and runs a document round
 * trip: it uploads every file named from the sixth argument on, lists, downloads each uploaded
 * name, deletes the first one and lists again. One builder makes both proxies. Its login callback
 * calls the LoginService proxy kept in the static field, so that field has to be set before any
 * call can trigger the callback. Any exception prints and exits with status 1, and too few
 * arguments exit with status 2.
 */
package com.company.product.direct.example;

import com.company.product.direct.client.ExtDirectAdaptorBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContextBuilder;

/**
 * <p>Example: uploads files to an Ext Direct back end, lists, downloads and deletes them</p>
 * Arguments: host port user password tenant file...
 */
public class DocumentsExample {

    public interface LoginService {
        void login(String user, String password);
    }

    public interface DocumentService {
        String upload(File file, String comment);

        Map<String, String> list();

        File download(String name);

        void delete(String name);
    }

    /**
     * Static so that the login lambda, which is created before the proxy exists, can reach it
     * later; it stays null until the builder has built it.
     */
    private static LoginService loginService;

    public static void main(String[] args) {
        // Arguments 0 to 4 are host, port, user, password and tenant, so six is the least that
        // still names one file.
        if (args.length < 6) {
            System.err.println("usage: DocumentsExample host port user password tenant file...");
            System.exit(2);
        }
        try {
            // trust the stand-in back end's self-signed certificate
            SSLContext sslContext = SSLContextBuilder.create()
                    .loadTrustMaterial(new File("stubs/localhost.p12"), "changeit".toCharArray())
                    .build();
            // A port that is not a number throws NumberFormatException here, which the catch below
            // turns into exit status 1.
            ExtDirectAdaptorBuilder builder = new ExtDirectAdaptorBuilder(args[0], Integer.parseInt(args[1]), args[4],
                    "example", null, () -> loginService.login(args[2], args[3]), null, null, sslContext);
            loginService = builder.build(LoginService.class);
            DocumentService documents = builder.build(DocumentService.class);

            List<String> names = new ArrayList<>();
            // Starts at index 5 because the first five arguments are the connection settings.
            for (int i = 5; i < args.length; i++) {
                names.add(documents.upload(new File(args[i]), "uploaded by the example"));
            }
            System.out.println("documents: " + documents.list());
            for (String name : names) {
                File saved = documents.download(name);
                System.out.println("downloaded " + name + " to " + saved + " (" + saved.length() + " bytes)");
            }
            // names always has an entry here, because the argument check guarantees at least one
            // file was uploaded.
            documents.delete(names.get(0));
            System.out.println("after deleting " + names.get(0) + ": " + documents.list());
            builder.close(true);
        } catch (Exception e) {
            System.err.println("failed: " + e);
            System.exit(1);
        }
    }
}

/*
 * Turns calls on a generated interface proxy into Ext Direct style RPC POSTs, and turns the
 * replies back into return values or exceptions. intercept receives each proxied call.
 * invokeRemoteService picks the router URL and encodes the arguments, as a JSON body or, when any
 * argument is a File, as a multipart form. It sends the request with the shared HttpClient and
 * routes the reply by content type. JSON replies are unpacked into the method's generic return
 * type, and octet-stream replies are streamed to a file the callback supplies. A not-logged-in
 * failure triggers one login through the LoginCallback and one retry of the call.
 */
package com.company.product.direct.client;

import com.company.product.direct.client.custom.ExtDirectRequestCallback;
import com.company.product.direct.client.custom.LoginCallback;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.client.exception.RpcNotLoggedException;
import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.util.ExtDirectUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.This;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

/**
 * <p>Adaptor for ExtDirect</p>
 */
public class ExtDirectAdaptor {

    /**
     * atomic counter which is used to set unique RPC transaction IDs
     */
    private static final AtomicLong counter = new AtomicLong(0);
    /**
     * Gson instance
     */
    private static final Gson gson = ExtDirectUtils.createGsonBuilder().create();
    /**
     * Matched as a substring of the lowercased response Content-Type, so a value with parameters
     * after the media type still selects the file path.
     */
    private static final String OCTET_STREAM = "application/octet-stream";
    /**
     * Chunk size, 32 KiB, for streaming a downloaded body to the callback's output stream.
     */
    private static final int COPY_BUFFER_SIZE = 1024 * 32;
    private static final int EOF = -1;

    /**
     * HTTP client
     */
    private final HttpClient httpClient;
    private final CookieStore httpCookieStore;

    private final String host;
    private final int port;
    /**
     * A null tenant id or the master tenant id selects the plain router URL; any other value is
     * placed into the tenant router path.
     */
    private final String tid;
    private final String apiClientIdentifier;
    private final ExtDirectRequestCallback callback;
    /**
     * May be null, in which case intercept rethrows every failure without retrying.
     */
    private final LoginCallback loginCallback;

    public ExtDirectAdaptor(HttpClient httpClient,
                            CookieStore httpCookieStore,
                            String host,
                            int port,
                            String tid,
                            String apiClientIdentifier,
                            ExtDirectRequestCallback callback,
                            LoginCallback loginCallback) {
        this.httpClient = httpClient;
        this.httpCookieStore = httpCookieStore;
        this.host = host;
        this.port = port;
        this.tid = tid;
        this.apiClientIdentifier = apiClientIdentifier;
        this.callback = callback;
        this.loginCallback = loginCallback;
    }

    /**
     * Entry point for the ByteBuddy method delegation: each proxy call arrives with its arguments
     * and the interface Method. On failure it inspects the deepest cause. Only when a
     * loginCallback exists and that cause's class is exactly RpcNotLoggedException (a subclass
     * does not match) does it log in and invoke the service once more. A failure in the retry
     * propagates unchanged. If login throws, the login error is printed and the original failure
     * is rethrown.
     */
    @RuntimeType
    public Object intercept(@This Object instance,
                            @AllArguments Object allArguments[],
                            @Origin Method methodRef) throws Exception {
        try {
            return invokeRemoteService(allArguments, methodRef);
        } catch (Exception e) { // trying again
            if (loginCallback != null) {
                Throwable rootException = ExceptionUtils.getRootCause(e);
                // getRootCause may give null for an exception without a cause, so the exception
                // itself is checked then.
                if (rootException == null) {
                    rootException = e;
                }
                if (RpcNotLoggedException.class.equals(rootException.getClass())) {
                    System.err.println("Method invocation failure, about to login to " + host + ":" + port);
                    try {
                        loginCallback.login();
                    } catch (Throwable loginException) {
                        loginException.printStackTrace();
                        throw e;
                    }
                    return invokeRemoteService(allArguments, methodRef);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Performs one round trip: build the URL and entity, send, check status and headers, then
     * decode by content type. On the way out, RpcException passes as is, and connect timeouts and
     * refused connections get their own Rpc wrappers. An Exception whose direct cause is an
     * RpcException, the declared type built in consumeNormalResponse, also passes as is; anything
     * else is wrapped in a plain Exception.
     */
    private Object invokeRemoteService(Object[] allArguments, Method methodRef) throws Exception {
        // The interface's simple name is sent as the action and the Java method name as the
        // method.
        String service = methodRef.getDeclaringClass().getSimpleName();
        String method = methodRef.getName();
        Class<?> methodReturnType = methodRef.getReturnType();

        HttpPost httpPost = null;
        CloseableHttpResponse response = null;
        HttpEntity responseEntity = null;

        try {
            // Example: tid "0" or null uses DEFAULT_ROUTER, while tid "42" fills slot {2} of
            // DEFAULT_ROUTER_FOR_TENANT, giving a path ending in /t/42/c/router.
            boolean mtRequest = tid != null && !ExtDirectAdaptorBuilder.MASTER_TENANT_UUID.equals(tid);
            // build URL
            httpPost = new HttpPost(
                    MessageFormat.format(
                            mtRequest ?
                                    ExtDirectAdaptorBuilder.DEFAULT_ROUTER_FOR_TENANT
                                    : ExtDirectAdaptorBuilder.DEFAULT_ROUTER,
                            host, port, tid)
            );

            // build entity (file or normal)
            boolean argumentContainsFile = containsFile(allArguments);
            HttpEntity entity;
            if (argumentContainsFile) {
                entity = createFileRequest(allArguments, service, method);
            } else {
                entity = createPlainRequest(allArguments, service, method);
            }

            // bind entity to request
            httpPost.setEntity(entity);

            // send request
            response = (CloseableHttpResponse) httpClient.execute(httpPost);

            // on error
            responseEntity = response.getEntity();
            // Any status but 200 fails, other 2xx codes included, with a message such as "503:
            // Service Unavailable".
            if (response.getStatusLine().getStatusCode() != 200) {
                String reason = MessageFormat.format(
                        "{0,number,#####}: {1}", response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()
                );
                throw new RpcException(reason);
            }

            Header contentTypeHolder = responseEntity.getContentType();

            // getContentLength is -1 when the length is unknown, so only an explicit zero length
            // is rejected and chunked replies pass.
            if (responseEntity.getContentLength() == 0) {
                throw new RpcException("empty response was received");
            } else if (contentTypeHolder == null) {
                throw new RpcException("no content type was supplied");
            }

            String contentType = contentTypeHolder.getValue().toLowerCase();

            // switch on content type
            Object consumeResult;
            if (contentType.contains(OCTET_STREAM)) { // no RPC
                consumeResult = consumeFileResponse(methodReturnType, response);
            } else { // RPC
                consumeResult = consumeNormalResponse(methodRef, responseEntity);
            }

            return consumeResult;
        } catch (RpcException t) { // throw as is
            throw t;
        } catch (ConnectTimeoutException t) {
            throw new RpcConnectTimeoutException(t);
        } catch (HttpHostConnectException t) {
            throw new RpcHttpHostConnectException(t);
        } catch (Throwable t) { // fallback on the rest of all exceptions
            if (t instanceof Exception && t.getCause() instanceof RpcException) { // declared exception built around the failure
                throw (Exception) t;
            }
            throw new Exception(t);
        } finally { // early detection of not close streams
            // Drains the entity on every exit so the pooled connection is released; a null entity,
            // as when execute failed, is ignored.
            consumeQuietly(responseEntity);
        }
    }

    /**
     * Builds a browser-compatible UTF-8 multipart form. The RPC envelope goes in as text parts,
     * and every File argument becomes its own binary part named "file" with its file name. The
     * other arguments go as one JSON array in "data". The transaction id comes from the static
     * counter, shared by every adaptor in the JVM.
     */
    private HttpEntity createFileRequest(Object[] allArguments, String service, String method) throws Exception {
        long transactionId = counter.incrementAndGet();
        // For example, service "Svc", method "get" and transaction id 7 hash the string Svcget7.
        String sid = ExtDirectUtils.md5(service + method + transactionId);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);

        builder.addTextBody("action", service);
        builder.addTextBody("method", method);
        builder.addTextBody("type", "rpc");
        builder.addTextBody("tid", String.valueOf(transactionId));
        builder.addTextBody("sid", sid);
        builder.addTextBody("client", apiClientIdentifier);

        // Non-File arguments are packed to the front in order, but the array keeps the full
        // length, so arguments (file, "a", 5) give ["a", 5, null] with normalCount 2.
        Object[] normalParameters = new Object[allArguments.length];
        int normalCount = 0;
        for (Object argument : allArguments) {
            if (argument instanceof File) {
                builder.addBinaryBody("file",
                        (File) argument,
                        ContentType.APPLICATION_OCTET_STREAM,
                        ((File) argument).getName());
            } else {
                normalParameters[normalCount++] = argument;
            }
        }

        // if there are arguments not of the File type then add the JSON string representation
        if (normalCount > 0) {
            // Skipped when every argument is a File, so such calls send no data part.
            builder.addTextBody("data", gson.toJson(normalParameters));
        }

        return builder.build();
    }

    /**
     * Sends the envelope with all arguments, in order, as one UTF-8 JSON body, drawing a new
     * transaction id per call.
     */
    private HttpEntity createPlainRequest(Object[] allArguments, String service, String method) throws Exception {
        long transactionId = counter.incrementAndGet();
        String sid = ExtDirectUtils.md5(service + method + transactionId);
        // RPC request
        ExtDirectApiRequest request = new ExtDirectApiRequest()
                .setAction(service)
                .setMethod(method)
                .setTid(String.valueOf(transactionId))
                .setSid(sid)
                .setClient(apiClientIdentifier)
                .setData(Arrays.asList(allArguments))
                .makeRpc();

        String requestContent = gson.toJson(request);
        return new StringEntity(requestContent, StandardCharsets.UTF_8);
    }


    /**
     * The body must be a JSON object; any other shape throws and is wrapped by
     * invokeRemoteService. If the reply is unsuccessful and its message contains
     * AccessDeniedException, the call fails with RpcNotLoggedException, which is what intercept
     * treats as the login trigger. Any other message becomes an RpcException.
     */
    private Object consumeNormalResponse(Method methodRef, HttpEntity responseEntity) throws Exception {
        Class<?> methodReturnType = methodRef.getReturnType();
        // parse response
        String responseContent = EntityUtils.toString(responseEntity, StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(responseContent).getAsJsonObject();

        // deserialize to DTO
        ExtDirectApiResponse extDirectApiResponse = gson.fromJson(root, ExtDirectApiResponse.class);

        // failure invocation
        if (!extDirectApiResponse.isSuccess()) {
            RpcException exception;
            if (extDirectApiResponse.getMessage().contains("AccessDeniedException")) {
                exception = new RpcNotLoggedException();
            } else {
                exception = new RpcException(extDirectApiResponse.getMessage());
            }
            // When the interface method declares exceptions, the first declared type is built
            // around the RPC exception through its (Throwable) constructor, so callers see that
            // type; without such a constructor the reflective lookup fails.
            Class<?>[] methodExceptions = methodRef.getExceptionTypes();
            if (methodExceptions.length != 0) {
                @SuppressWarnings("unchecked") Constructor<? extends Exception> constructor = (Constructor<? extends Exception>) methodExceptions[0].getDeclaredConstructor(Throwable.class);
                throw constructor.newInstance(exception);
            } else {
                throw exception;
            }
        }

        // successful invocation
        Object data = null;
        // void methods yield null without reading data. Otherwise the generic return type, such as
        // List<Foo> rather than List, goes to Gson so elements are typed, and a missing data
        // member gives null.
        if (!void.class.equals(methodReturnType)) {
            JsonElement dataEl = root.get("data");
            // hand over to GSON
            data = gson.fromJson(dataEl, methodRef.getAnnotatedReturnType().getType());
        }

        return data;
    }

    /**
     * Accepts a binary reply only for methods returning File; otherwise the body is drained and
     * the call fails. The callback picks the target from the server's file name, which may be
     * null, and opens its stream. If copying does not finish, the partial file is deleted, or
     * marked for deletion at JVM exit when deletion fails.
     */
    private File consumeFileResponse(Class<?> methodReturnType, CloseableHttpResponse response) throws IOException, RpcException {
        HttpEntity responseEntity = response.getEntity();
        if (!File.class.equals(methodReturnType)) {
            consumeQuietly(responseEntity);
            throw new RpcException("file-based response was received but the method return type is not File");
        }
        String sourceFilename = extractSourceFilename(response);
        File targetFile = callback.createFileDownloadTarget(sourceFilename);
        boolean success = false;
        try (OutputStream outputStream = callback.createFileDownloadStream(targetFile)) {
            InputStream data = responseEntity.getContent();
            copy(data, outputStream);
            success = true;
        } finally { // early detection of not close streams
            consumeQuietly(responseEntity);
            if (!success) {
                try {
                    if (!targetFile.delete()) {
                        targetFile.deleteOnExit();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        return targetFile;
    }

    /**
     * Reads only the first Content-Disposition header, takes everything after the marker and
     * URL-decodes it, so "attachment; filename=my%20report.pdf" yields "my report.pdf". Without
     * the header or the marker it returns null.
     */
    private String extractSourceFilename(HttpResponse response) {
        String sourceFilename = null;
        Header[] sourceFileNameHeaders = response.getHeaders("Content-Disposition");
        if (sourceFileNameHeaders != null && sourceFileNameHeaders.length != 0) {
            String content = sourceFileNameHeaders[0].getValue();
            final String prefix = "attachment; filename=";
            int nameStart = content.indexOf(prefix);
            if (nameStart >= 0) {
                sourceFilename = content.substring(nameStart + prefix.length());
                try {
                    sourceFilename = URLDecoder.decode(sourceFilename, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return sourceFilename;
    }


    /**
     * An empty argument array gives false, so calls without arguments take the JSON path.
     */
    private boolean containsFile(Object[] allArguments) {
        for (Object argument : allArguments) {
            if (argument instanceof File) {
                return true;
            }
        }
        return false;
    }

    /**
     * Errors while draining are printed and swallowed, so cleanup in a finally block does not
     * replace the exception already being thrown.
     */
    private void consumeQuietly(HttpEntity responseEntity) {
        try {
            EntityUtils.consume(responseEntity);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Loops until read reports end of stream and returns the number of bytes copied; neither
     * stream is closed here.
     */
    private long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

}

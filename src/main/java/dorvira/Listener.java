/*
 * Adapts Jetty's WebSocketAdapter so that each overridden callback and object method hands off to
 * a function held in a var of the ring-jetty-ws.listener namespace, with this instance as the
 * first argument. The static block loads that namespace when the class initializes, so the vars
 * can be bound before any instance exists. When a var is unbound, the method falls back to the
 * WebSocketAdapter behavior, except the constructor and main, which throw instead. The five
 * handler functions given at construction pass through -init and are kept in handlers for the
 * namespace functions to read, while superOnConnect and superOnClose let those functions reach the
 * adapter's own connect and close logic.
 */
package dorvira;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class Listener extends WebSocketAdapter {

    /**
     * The var objects are fixed at class init, but each method reads the var's current value on
     * every call, so redefining a function affects later calls on existing instances.
     */
    private static final Var initVar = Var.internPrivate("ring-jetty-ws.listener", "-init");
    private static final Var mainVar = Var.internPrivate("ring-jetty-ws.listener", "-main");
    private static final Var getRemoteVar = Var.internPrivate("ring-jetty-ws.listener", "-getRemote");
    private static final Var onWebSocketTextVar = Var.internPrivate("ring-jetty-ws.listener", "-onWebSocketText");
    private static final Var onWebSocketCloseVar = Var.internPrivate("ring-jetty-ws.listener", "-onWebSocketClose");
    private static final Var isConnectedVar = Var.internPrivate("ring-jetty-ws.listener", "-isConnected");
    private static final Var toStringVar = Var.internPrivate("ring-jetty-ws.listener", "-toString");
    private static final Var getSessionVar = Var.internPrivate("ring-jetty-ws.listener", "-getSession");
    private static final Var onWebSocketErrorVar = Var.internPrivate("ring-jetty-ws.listener", "-onWebSocketError");
    private static final Var isNotConnectedVar = Var.internPrivate("ring-jetty-ws.listener", "-isNotConnected");
    private static final Var cloneVar = Var.internPrivate("ring-jetty-ws.listener", "-clone");
    private static final Var hashCodeVar = Var.internPrivate("ring-jetty-ws.listener", "-hashCode");
    private static final Var onWebSocketConnectVar = Var.internPrivate("ring-jetty-ws.listener", "-onWebSocketConnect");
    private static final Var equalsVar = Var.internPrivate("ring-jetty-ws.listener", "-equals");
    private static final Var onWebSocketBinaryVar = Var.internPrivate("ring-jetty-ws.listener", "-onWebSocketBinary");
    static {
        try {
            // Any failure while loading the namespace is rethrown unchecked, which makes class
            // initialization itself fail.
            Util.loadWithClass("/ring_jetty_ws/listener", Listener.class);
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
    }
    public Listener(IFn connectHandler, IFn messageHandler, IFn closeHandler, IFn binaryHandler, IFn errorHandler) {
        super();
        // Unlike the callbacks, construction has no fallback: without -init no instance can be
        // made.
        IFn fn = (IFn) (initVar.isBound() ? initVar.get() : null);
        if (fn == null)
            throw new UnsupportedOperationException("ring-jetty-ws.listener/-init not defined");
        else {
            // -init returns [super-constructor-args state]; the state becomes the handlers
            Object state = fn.invoke(connectHandler, messageHandler, closeHandler, binaryHandler, errorHandler);
            // Only index 1 of the returned vector is kept, and super() above takes no arguments,
            // so index 0 has no effect here.
            this.handlers = RT.nth(state, 1);
        }
    }
    /**
     * Set once in the constructor. Its shape is whatever -init returns at index 1, and the
     * namespace functions reach it through the instance passed to them.
     */
    public final Object handlers;
    public void onWebSocketBinary(byte[] payload,int offset,int len) {
        IFn fn = (IFn) (onWebSocketBinaryVar.isBound() ? onWebSocketBinaryVar.get() : null);
        if (fn != null)
            fn.invoke(this, payload, offset, len);
        else
            super.onWebSocketBinary(payload, offset, len);
    }
    public boolean isNotConnected() {
        IFn fn = (IFn) (isNotConnectedVar.isBound() ? isNotConnectedVar.get() : null);
        // The result is cast to Boolean and unboxed, so the function must return a Boolean; nil
        // would throw a NullPointerException.
        return fn != null ? (Boolean) fn.invoke(this) : super.isNotConnected();
    }
    public int hashCode() {
        IFn fn = (IFn) (hashCodeVar.isBound() ? hashCodeVar.get() : null);
        // Any Number result is narrowed by intValue, so a long 4294967297 becomes 1.
        return fn != null ? ((Number) fn.invoke(this)).intValue() : super.hashCode();
    }
    public void onWebSocketClose(int statusCode,String reason) {
        IFn fn = (IFn) (onWebSocketCloseVar.isBound() ? onWebSocketCloseVar.get() : null);
        if (fn != null)
            fn.invoke(this, statusCode, reason);
        else
            super.onWebSocketClose(statusCode, reason);
    }
    public void onWebSocketConnect(Session session) {
        IFn fn = (IFn) (onWebSocketConnectVar.isBound() ? onWebSocketConnectVar.get() : null);
        if (fn != null)
            fn.invoke(this, session);
        else
            super.onWebSocketConnect(session);
    }
    public String toString() {
        IFn fn = (IFn) (toStringVar.isBound() ? toStringVar.get() : null);
        return (String) (fn != null ? fn.invoke(this) : super.toString());
    }
    public Session getSession() {
        IFn fn = (IFn) (getSessionVar.isBound() ? getSessionVar.get() : null);
        return (Session) (fn != null ? fn.invoke(this) : super.getSession());
    }
    public RemoteEndpoint getRemote() {
        IFn fn = (IFn) (getRemoteVar.isBound() ? getRemoteVar.get() : null);
        return (RemoteEndpoint) (fn != null ? fn.invoke(this) : super.getRemote());
    }
    public void onWebSocketError(Throwable throwable) {
        IFn fn = (IFn) (onWebSocketErrorVar.isBound() ? onWebSocketErrorVar.get() : null);
        if (fn != null)
            fn.invoke(this, throwable);
        else
            super.onWebSocketError(throwable);
    }
    public boolean equals(Object other) {
        IFn fn = (IFn) (equalsVar.isBound() ? equalsVar.get() : null);
        return fn != null ? (Boolean) fn.invoke(this, other) : super.equals(other);
    }
    public void onWebSocketText(String data) {
        IFn fn = (IFn) (onWebSocketTextVar.isBound() ? onWebSocketTextVar.get() : null);
        if (fn != null)
            fn.invoke(this, data);
        else
            super.onWebSocketText(data);
    }
    public boolean isConnected() {
        IFn fn = (IFn) (isConnectedVar.isBound() ? isConnectedVar.get() : null);
        return fn != null ? (Boolean) fn.invoke(this) : super.isConnected();
    }
    public Object clone() throws CloneNotSupportedException {
        IFn fn = (IFn) (cloneVar.isBound() ? cloneVar.get() : null);
        return fn != null ? (Object) fn.invoke(this) : super.clone();
    }
    /**
     * Calls the adapter's close handling directly. A -onWebSocketClose function can use this to
     * reach it, since calling onWebSocketClose from there would re-enter the var.
     */
    public void superOnClose(int code,String reason) {
        super.onWebSocketClose(code, reason);
    }
    /**
     * Lets a -onWebSocketConnect function still run the adapter's connect step, which records the
     * session that the getSession, getRemote and isConnected fallbacks read.
     */
    public void superOnConnect(Session session) {
        super.onWebSocketConnect(session);
    }
    /**
     * Arguments are passed as a seq through applyTo. An empty array gives a null seq, so -main is
     * then called with no arguments.
     */
    public static void main(String[] args) {
        IFn fn = (IFn) (mainVar.isBound() ? mainVar.get() : null);
        if (fn != null)
            fn.applyTo(RT.seq(args));
        else
            throw new UnsupportedOperationException("ring-jetty-ws.listener/-main not defined");
    }
}

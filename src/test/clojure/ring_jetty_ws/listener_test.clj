(ns ring-jetty-ws.listener-test
  (:require [clojure.test :refer [deftest is]])
  (:import (dorvira Listener)
           (java.net URI)
           (java.nio ByteBuffer)
           (java.util Arrays)
           (java.util.concurrent LinkedBlockingQueue TimeUnit)
           (org.eclipse.jetty.server Server ServerConnector)
           (org.eclipse.jetty.websocket.api MessageTooLargeException WebSocketAdapter)
           (org.eclipse.jetty.websocket.client WebSocketClient)
           (org.eclipse.jetty.websocket.server WebSocketHandler)
           (org.eclipse.jetty.websocket.servlet WebSocketCreator)))

(defn- take! [q] (.poll q 5 TimeUnit/SECONDS))

(defn- recording-listener [q]
  (Listener. (fn [ws] (.put q [:connect (.isConnected ws)]))
             (fn [ws text]
               (.put q [:text text])
               (.sendString (.getRemote ws) (str "echo " text)))
             (fn [ws code reason] (.put q [:close code reason (.getSession ws)]))
             (fn [ws payload offset len]
               (.put q [:binary (vec (Arrays/copyOfRange payload offset (+ offset len)))]))
             (fn [ws e] (.put q [:error (class e)]))))

(defn- with-peer
  "Starts Jetty on a free loopback port with a Listener per connection that records into
  server-q, connects a WebSocketClient that records into client-q, and calls f with the
  client's session and both queues."
  [max-text f]
  (let [server-q (LinkedBlockingQueue.)
        client-q (LinkedBlockingQueue.)
        server (Server.)
        connector (doto (ServerConnector. server) (.setHost "127.0.0.1") (.setPort 0))
        client (WebSocketClient.)]
    (.addConnector server connector)
    (.setHandler server (proxy [WebSocketHandler] []
                          (configure [factory]
                            (.. factory getPolicy (setMaxTextMessageSize max-text))
                            (.setCreator factory (reify WebSocketCreator
                                                   (createWebSocket [_ _ _]
                                                     (recording-listener server-q)))))))
    (try
      (.start server)
      (.start client)
      (f (.get (.connect client
                         (proxy [WebSocketAdapter] []
                           (onWebSocketText [text] (.put client-q [:text text]))
                           (onWebSocketClose [code reason] (.put client-q [:close code])))
                         (URI. (str "ws://127.0.0.1:" (.getLocalPort connector) "/"))))
         server-q client-q)
      (finally (.stop client) (.stop server)))))

(deftest events-reach-the-handlers
  (with-peer 65536
    (fn [session server-q client-q]
      (is (= [:connect true] (take! server-q)))
      (.sendString (.getRemote session) "a")
      (.sendString (.getRemote session) "b")
      (is (= [[:text "a"] [:text "b"]] [(take! server-q) (take! server-q)]))
      (is (= [[:text "echo a"] [:text "echo b"]] [(take! client-q) (take! client-q)]))
      (.sendBytes (.getRemote session) (ByteBuffer/wrap (byte-array [1 2 3])))
      (is (= [:binary [1 2 3]] (take! server-q)))
      (.close session 4000 "bye")
      (is (= [:close 4000 "bye" nil] (take! server-q))))))

(deftest too-large-text-reaches-the-error-handler
  (with-peer 10
    (fn [session server-q client-q]
      (take! server-q) ; the connect event
      (.sendString (.getRemote session) (apply str (repeat 20 \x)))
      (is (= [:error MessageTooLargeException] (take! server-q)))
      (is (= [:close 1009] (take! client-q))))))

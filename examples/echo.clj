;; Echo server: a Jetty WebSocket server that makes a dorvira.Listener for each connection.
;; Run with clojure.main: examples/echo.clj [port], 8080 when no port is given.
(import '(dorvira Listener)
        '(java.nio ByteBuffer)
        '(org.eclipse.jetty.server Server)
        '(org.eclipse.jetty.websocket.server WebSocketHandler)
        '(org.eclipse.jetty.websocket.servlet WebSocketCreator))

(defn echo-listener []
  (Listener. (fn [ws] (println "connect" (str (.getRemoteAddress (.getSession ws)))))
             (fn [ws text] (.sendString (.getRemote ws) text))
             (fn [ws code reason] (println "close" code reason))
             (fn [ws payload offset len]
               (.sendBytes (.getRemote ws) (ByteBuffer/wrap payload offset len)))
             (fn [ws error] (println "error" (str error)))))

(doto (Server. (Integer/parseInt (or (first *command-line-args*) "8080")))
  (.setHandler (proxy [WebSocketHandler] []
                 (configure [factory]
                   (.setCreator factory (reify WebSocketCreator
                                          (createWebSocket [_ _ _] (echo-listener)))))))
  (.start)
  (.join))

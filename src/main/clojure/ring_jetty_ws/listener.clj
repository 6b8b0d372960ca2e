(ns ring-jetty-ws.listener
  "The methods of dorvira.Listener. Each handler gets the Listener first, then the event's
  arguments.")

(defn -init [connect message close binary error]
  [[] {:connect connect :message message :close close :binary binary :error error}])

(defn -onWebSocketConnect [this session]
  (.superOnConnect this session)
  ((:connect (.handlers this)) this))

(defn -onWebSocketText [this text]
  ((:message (.handlers this)) this text))

(defn -onWebSocketBinary [this payload offset len]
  ((:binary (.handlers this)) this payload offset len))

(defn -onWebSocketClose [this code reason]
  (.superOnClose this code reason)
  ((:close (.handlers this)) this code reason))

(defn -onWebSocketError [this throwable]
  ((:error (.handlers this)) this throwable))

package com.calnelor.activemq.monitor

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.stream.ActorMaterializer

import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext}

/**
 * Reads a queue's size and enqueue count, then prints the windows in which its size changes for
 * about ten seconds. Arguments: host port user password queue.
 */
object Example {

	def main(args: Array[String]): Unit = {
		val Array(host, port, user, password, queue) = args
		implicit val system: ActorSystem = ActorSystem("example")
		implicit val materializer: ActorMaterializer = ActorMaterializer()
		implicit val execContext: ExecutionContext = system.dispatcher
		val client = new ActivemqManagerClient(host, port.toInt, user, password)

		try {
			println(Await.result(client.readRequestMBean(QueueMbean(queue), Seq("QueueSize", "EnqueueCount")), 30.seconds))

			val polling = client.pollingReadMBean(QueueMbean(queue), Seq("QueueSize"), 2, 1, 0.seconds, 1.second,
				window => window.head.get("QueueSize") != window.last.get("QueueSize"),
				window => println(s"queue size changed: $window"))
			Thread.sleep(10000)
			polling.cancel()
		} finally {
			Await.result(Http().shutdownAllConnectionPools().flatMap(_ => system.terminate()), 30.seconds)
		}
	}

}

/*
 * Tests ActivemqManagerClient against a LocalBroker that serves Jolokia on a free loopback port,
 * with queue TEST seeded with two messages. The companion object holds the shared state: broker,
 * port, actor system, materializer and executor. start must run before any test instance exists,
 * because each instance builds its client from port. The tests cover attribute reads from Scala
 * and Java lists, a timed stream of reads, window polling until cancelled, MBean path building,
 * and failed reads yielding empty maps.
 */
package com.calnelor.activemq.monitor

import java.lang.management.ManagementFactory
import java.net.{InetAddress, ServerSocket}
import java.util.concurrent.{ConcurrentLinkedQueue, LinkedBlockingQueue, TimeUnit}
import javax.management.ObjectName

import akka.actor.{ActorSystem, Cancellable}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model._
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Sink, Source}
import akka.util.ByteString
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConverters._
import scala.collection.Map
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import stubs.LocalBroker

object ActivemqManagerClientTest {

	var broker: LocalBroker = _
	var port: Int = _
	implicit var system: ActorSystem = _
	implicit var materializer: ActorMaterializer = _
	implicit var execContext: ExecutionContext = _

	@BeforeClass def start(): Unit = {
		// Binding port 0 lets the OS choose a free port. The socket is closed so the broker's
		// Jolokia server can bind that port.
		val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
		port = socket.getLocalPort
		socket.close()
		broker = new LocalBroker(port, "admin", "secret")
		// Unread entities keep their connection for a minute instead of one second.
		system = ActorSystem("test", ConfigFactory.parseString("akka.http.host-connection-pool.response-entity-subscription-timeout = 60s"))
		materializer = ActorMaterializer()
		execContext = system.dispatcher
		// Only TEST gets these two messages, so readsNamedAttributesOrAll can expect QueueSize and
		// EnqueueCount of exactly 2.
		send("TEST", 2)
	}

	@AfterClass def stop(): Unit = {
		Await.result(system.terminate(), 30.seconds)
		broker.stop()
	}

	/** Creates the queue, then sends it `count` messages through its MBean. */
	def send(queue: String, count: Int): Unit = {
		val server = ManagementFactory.getPlatformMBeanServer
		// addQueue creates the queue even when count is 0; checkPolling relies on this to start
		// from an empty queue.
		server.invoke(new ObjectName("org.apache.activemq:type=Broker,brokerName=localhost"), "addQueue", Array[AnyRef](queue), Array("java.lang.String"))
		val queueName = new ObjectName(s"org.apache.activemq:type=Broker,brokerName=localhost,destinationType=Queue,destinationName=$queue")
		for (_ <- 1 to count) server.invoke(queueName, "sendTextMessage", Array[AnyRef]("hello"), Array("java.lang.String"))
	}

}

class ActivemqManagerClientTest {

	import ActivemqManagerClientTest._

	/**
	 * JUnit makes a new instance per test, after start, so port is already set here.
	 */
	val client = new ActivemqManagerClient("127.0.0.1", port, "admin", "secret")

	def await[T](future: Future[T]): T = Await.result(future, 30.seconds)

	@Test def readsNamedAttributesOrAll(): Unit = {
		val named = await(client.readRequestMBean(QueueMbean("TEST"), Seq("QueueSize", "EnqueueCount")))
		assertEquals(Map("QueueSize" -> 2, "EnqueueCount" -> 2), named)
		val all = await(client.readRequestMBean(QueueMbean("TEST")))
		assertEquals(2, all("QueueSize"))
		// With no attribute names, every attribute is returned, so there are more than the two
		// named ones.
		assertTrue(all.size > 2)
		val javaMap = await(client.readRequestMBean(QueueMbean("TEST"), java.util.Arrays.asList("QueueSize", "EnqueueCount")))
		assertEquals(named, javaMap.asScala)
	}

	@Test def streamsReadsAtAnInterval(): Unit = {
		// TEST never changes, so each of the three reads taken is the same single-entry map.
		val source = client.fromReadMBean(QueueMbean("TEST"), java.util.Arrays.asList("QueueSize"), 0.seconds, 100.millis)
		assertEquals(Seq.fill(3)(Map("QueueSize" -> 2)), await(source.take(3).runWith(Sink.seq)))
	}

	/** Polls a new queue, sends it one message, and checks which windows reach the action. */
	def checkPolling(queue: String, start: (ActivemqMbean, Seq[Map[String, Any]] => Boolean, Seq[Map[String, Any]] => Unit) => Cancellable): Unit = {
		send(queue, 0)
		val tested = new ConcurrentLinkedQueue[Seq[Map[String, Any]]]
		val acted = new LinkedBlockingQueue[Seq[Map[String, Any]]]
		// Windows hold two reads, one step apart. The predicate records each window and accepts it
		// only when its first and last QueueSize differ.
		val polling = start(QueueMbean(queue), window => { tested.add(window); window.head("QueueSize") != window.last("QueueSize") }, acted.add(_))
		val deadline = 30.seconds.fromNow
		while (tested.size < 2 && deadline.hasTimeLeft) Thread.sleep(50)
		// While the queue stays empty, every window is 0 to 0, so none may reach the action.
		assertTrue(tested.asScala.forall(_.size == 2) && tested.size >= 2)
		assertTrue(acted.isEmpty)
		send(queue, 1)
		// One message makes a window 0 then 1, the only one the predicate accepts.
		assertEquals(Seq(0, 1), acted.poll(30, TimeUnit.SECONDS).map(_("QueueSize")))
		polling.cancel()
		// The first second lets in-flight reads finish. The second shows that no further windows
		// are tested.
		Thread.sleep(1000)
		val testedAfterCancel = tested.size
		Thread.sleep(1000)
		assertEquals(testedAfterCancel, tested.size)
	}

	@Test def pollingActsOnAcceptedWindowsUntilCancelled(): Unit = {
		checkPolling("POLL", (mbean, predicate, action) =>
			client.pollingReadMBean(mbean, Seq("QueueSize"), 2, 1, 0.seconds, 100.millis, predicate, action))
		// This repeats the check through the Java API, converting each window to Scala before it
		// reaches predicate and action.
		checkPolling("POLL4J", (mbean, predicate, action) =>
			client.pollingReadMBean4j(mbean, java.util.Arrays.asList("QueueSize"), 2, 1, 0.seconds, 100.millis,
				window => predicate(window.asScala), window => action(window.asScala)))
	}

	@Test def buildsTheMbeanPath(): Unit = {
		// With no broker name the path uses the wildcard *. With one, the attribute names follow a
		// slash, joined by commas.
		assertEquals("org.apache.activemq:destinationName=Q,destinationType=Queue,type=Broker,brokerName=*", UrlHelper.from(QueueMbean("Q")))
		assertEquals("org.apache.activemq:destinationName=Q,destinationType=Queue,type=Broker,brokerName=b/QueueSize,EnqueueCount",
			UrlHelper.from(QueueMbean("Q"), "b", Seq("QueueSize", "EnqueueCount")))
	}

	@Test def failedReadsGiveAnEmptyMap(): Unit = {
		val wrongPassword = new ActivemqManagerClient("127.0.0.1", port, "admin", "wrong")
		// A rejected login and an unknown queue both come back as an empty map, not a failed
		// future.
		assertEquals(Map.empty, await(wrongPassword.readRequestMBean(QueueMbean("TEST"))))
		assertEquals(Map.empty, await(client.readRequestMBean(QueueMbean("UNKNOWN"))))
		// A 503 with a streamed body, left unread, holds its pooled connection: polling stalls.
		val busy = await(Http().bindAndHandleSync(_ => HttpResponse(StatusCodes.ServiceUnavailable,
			entity = HttpEntity.Chunked.fromData(ContentTypes.`text/plain(UTF-8)`, Source.single(ByteString("busy")))), "127.0.0.1", 0))
		val acted = new LinkedBlockingQueue[Seq[Map[String, Any]]]
		val polling = new ActivemqManagerClient("127.0.0.1", busy.localAddress.getPort, "admin", "secret")
				.pollingReadMBean(QueueMbean("TEST"), Nil, 1, 1, 0.seconds, 50.millis, _ => true, acted.add(_))
		// An unread entity would hold its pooled connection for the 60 s set in start, longer than
		// each 10 s poll. Eight windows of one empty map show each 503 body is released.
		for (_ <- 1 to 8) assertEquals(Seq(Map.empty), acted.poll(10, TimeUnit.SECONDS))
		polling.cancel()
	}

}

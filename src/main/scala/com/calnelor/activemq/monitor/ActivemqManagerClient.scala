/*
 * Reads ActiveMQ MBean attributes from a Jolokia HTTP endpoint, either once or on a timer.
 * ActivemqMbean and QueueMbean supply key=value pairs, and UrlHelper joins them into an
 * object-name path. The client appends that path to /api/jolokia/read/ and adds basic-auth
 * credentials. Timed reads send each request through a host connection pool paired with a Promise,
 * drop transport failures, and let transformer turn each JSON reply into a flat attribute map. The
 * polling variant groups these results into sliding windows and runs an action on each window that
 * a predicate accepts.
 */
package com.calnelor.activemq.monitor

import akka.NotUsed
import akka.actor.{ActorSystem, Cancellable}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.model.headers.{Authorization, BasicHttpCredentials}
import akka.http.scaladsl.model._
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Sink, Source}
import com.fasterxml.jackson.databind.ObjectMapper

import scala.collection.JavaConverters._
import scala.collection.Map
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success, Try}

trait ActivemqMbean {

	val prefix: String = "org.apache.activemq"
	/**
	 * The base pair is appended after the subclass pairs, so QueueMbean("q").getPairs gives
	 * destinationName=q, destinationType=Queue, type=Broker.
	 */
	val base: (String, String) = "type" -> "Broker"

	protected def getKeyPair: Seq[(String, String)]

	def getPairs: Seq[(String, String)] = getKeyPair :+ base

}

case class QueueMbean(destinationName: String) extends ActivemqMbean {

	override def getKeyPair: Seq[(String, String)] = {
		Seq(("destinationName" -> destinationName),("destinationType" -> "Queue"))
	}

}

object UrlHelper {

	def from(activemqMbean: ActivemqMbean, brokerName: String = "*", attribute:Seq[String] = Nil): String = {
		val builder = new StringBuilder
		builder.append(activemqMbean.prefix).append(":")
		builder.append({activemqMbean.getPairs :+ ("brokerName" -> brokerName)}.map(t =>s"${t._1}=${t._2}").mkString(","))
		val attributeStr = attribute.mkString(",")
		if(!attributeStr.isEmpty) {
			builder.append("/").append(attributeStr)
		}
		builder.toString
	}

}

class ActivemqManagerClient(host: String, port: Int = 80, user: String, pass: String, brokerName: String = "*")(implicit val actorSystem: ActorSystem, val materializer: ActorMaterializer, val execContext: ExecutionContext){

	val mapper = new ObjectMapper()

	val auth = Authorization(BasicHttpCredentials(user, pass))

	/**
	 * withHost replaces the placeholder host in the literal, and /api/jolokia/ is the root path
	 * that every request extends.
	 */
	val uri = Uri("http://host/api/jolokia/").withHost(host).withPort(port)

	/**
	 * Each request carries its own Promise as the pool's context value, which keeps a response
	 * paired with the tick that sent it.
	 */
	val poolClientFlow = Http().cachedHostConnectionPool[Promise[Map[String, Any]]](host, port)
	// failed responses are dropped from the stream
	val extractorFlow: Flow[(Try[HttpResponse], Promise[Map[String, Any]]), (HttpResponse, Promise[Map[String, Any]]), NotUsed] = Flow[(Try[HttpResponse], Promise[Map[String, Any]])].flatMapConcat {
		case (Success(resp), p) => Source.single((resp, p))
		case (Failure(e), _) => Source.empty
	}

	def readRequestMBean(mbean: ActivemqMbean, attribute: java.util.List[String]): Future[java.util.Map[String, Any]] = {
		readRequestMBean(mbean, attribute.asScala).map(r => r.asJava)
	}

	def fromReadMBean(mbean: ActivemqMbean, attribute: java.util.List[String], delay: FiniteDuration, interval: FiniteDuration): Source[Map[String, Any], Cancellable] ={
		fromReadMBean(mbean, attribute.asScala, delay, interval)
	}

	/**
	 * The materialized Cancellable comes from Source.tick and stops the ticks. Attributes are
	 * restricted only through the URL path here, because transformer is called without them.
	 */
	def fromReadMBean(mbean: ActivemqMbean, attribute: Seq[String], delay: FiniteDuration, interval: FiniteDuration): Source[Map[String, Any], Cancellable] ={
		Source.tick(delay, interval, "")
				.map(
					_ => {
						val request = createHttpRequestWithBean(mbean, attribute, "read/")
						(request, Promise[Map[String, Any]])
					}
				)
				.via(poolClientFlow)
				.via(extractorFlow)
				.flatMapConcat{
					p => {
						val f: Future[Map[String, Any]] = transformer(p._1)
								.flatMap{ values =>
									p._2.success(values)
									p._2.future
								}
						Source.fromFuture(f)
					}
				}
	}

	import java.util.function.{Consumer, Predicate}

	def pollingReadMBean4j(mbean: ActivemqMbean,
						   attribute: java.util.List[String],
						   window: Int,
						   step: Int,
						   delay: FiniteDuration,
						   interval: FiniteDuration,
						   predicate: Predicate[java.util.List[Map[String, Any]]],
						   action: Consumer[java.util.List[Map[String, Any]]]
						  ): Cancellable = {

		pollingReadMBean(mbean, attribute.asScala, window, step, delay, interval, s => predicate.test(s.asJava), s => action.accept(s.asJava))
	}

	private def createHttpRequestWithBean(mbean: ActivemqMbean, attribute:Seq[String] = Nil, operation: String): HttpRequest = {

		// "*" is appended to brokerName, so "localhost" becomes "localhost*" in the object name.
		val leftPath = UrlHelper.from(mbean, brokerName + "*", attribute)
		val requestUri = uri.withPath(uri.path + operation + leftPath)
		HttpRequest(uri = requestUri).addHeader(auth)

	}

	def pollingReadMBean(mbean: ActivemqMbean,
						 attribute: Seq[String] = Nil,
						 window: Int,
						 step: Int,
						 delay: FiniteDuration,
						 interval: FiniteDuration,
						 predicate: Seq[Map[String, Any]] => Boolean,
						 action: Seq[Map[String, Any]] => Unit
						): Cancellable = {

		Source.tick(delay, interval, "")
				.map(
					_ => {
						// A fresh Promise is made per tick, so completing it once with success
						// cannot collide with an earlier completion.
						val request = createHttpRequestWithBean(mbean, attribute, "read/")
						(request, Promise[Map[String, Any]])
					}
				)
				.via(poolClientFlow)
				.via(extractorFlow)
				.map{
					p => {
						transformer(p._1)
								.flatMap{ values =>
									p._2.success(values).future
								}
					}
				}
				.sliding(window, step)
				.to(Sink.foreach(v => {
					// Future.filter fails when the predicate is false, and sequence fails when any
					// member fails. So action runs only for windows whose reads all succeeded and
					// that pass the predicate.
					Future.sequence(v).filter(predicate).foreach(action(_))
				}))
				.run()

	}

	private def transformer(rep: HttpResponse, attribute: Seq[String] = Nil): Future[Map[String, Any]] = {

		if(rep.status == OK){
			Unmarshal(rep.entity).to[String].map(s => {
				val rootNode = mapper.readTree(s)
				// findPath takes the first "status" field anywhere in the tree. A non-numeric
				// value makes toInt throw and fails the future; the Int becomes a StatusCode by
				// implicit conversion.
				val code:StatusCode = rootNode.findPath("status").asText().toInt
				code match {
					case OK => {
						// "value" is read as a map from object name to an attribute map. If it has
						// no entries, next() throws and the future fails.
						val map: java.util.Map[String,java.util.Map[String, Any]] = mapper.convertValue(rootNode.path("value"), classOf[java.util.Map[String, java.util.Map[String,Any]]])
						println(s"result map is $map")
						// only the first entry of "value" is used
						val values = Option(map.entrySet()).map(_.iterator().next().getValue).map(_.asScala).getOrElse(Map.empty[String, Any])
						// Attributes are only non-empty when readRequestMBean passes them, and
						// then only the listed keys are kept.
						if(!attribute.isEmpty) {
							values.filter(t => attribute.contains(t._1))
						} else {
							values
						}
					}
					case _ => Map.empty[String, Any]
				}
			})
		}else {
			// A non-200 reply completes with an empty map rather than failing; its entity is
			// discarded so that the pooled connection is freed.
			rep.discardEntityBytes()
			Future(Map.empty)
		}

	}

	/**
	 * A one-off read through singleRequest rather than the shared pool flow, with the reply
	 * filtered to the requested attributes.
	 */
	def readRequestMBean(mbean: ActivemqMbean, attribute: Seq[String] = Nil): Future[Map[String, Any]] = {

		val requestType = "read/"
		val leftPath = UrlHelper.from(mbean, brokerName + "*", attribute)
		val requestUri = uri.withPath(uri.path + requestType + leftPath)
		val request = HttpRequest(uri = requestUri).addHeader(auth)

		val responseFuture: Future[HttpResponse] =
			Http().singleRequest(request)

		responseFuture.flatMap(transformer(_, attribute))
	}

}

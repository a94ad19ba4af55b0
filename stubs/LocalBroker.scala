// Stand-in for an ActiveMQ broker with its web console's Jolokia API: a real embedded broker and the
// real Jolokia JVM agent on 127.0.0.1, serving the broker's own MBeans at /api/jolokia/ with basic auth.

package stubs

import org.apache.activemq.broker.BrokerService
import org.jolokia.jvmagent.{JolokiaServer, JolokiaServerConfig}

import scala.collection.JavaConverters._

class LocalBroker(port: Int, user: String, password: String) {

	val broker = new BrokerService
	broker.setBrokerName("localhost")
	broker.setPersistent(false)
	broker.setUseJmx(true)
	broker.getManagementContext.setCreateConnector(false)
	broker.start()

	val jolokia = new JolokiaServer(new JolokiaServerConfig(Map("host" -> "127.0.0.1", "port" -> port.toString,
		"agentContext" -> "/api/jolokia", "user" -> user, "password" -> password).asJava))
	jolokia.start()

	def stop(): Unit = {
		jolokia.stop()
		broker.stop()
	}

}

object LocalBroker {

	def main(args: Array[String]): Unit = {
		new LocalBroker(args(0).toInt, args(1), args(2))
		println(s"broker with Jolokia at http://127.0.0.1:${args(0)}/api/jolokia/")
	}

}

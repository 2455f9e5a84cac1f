import org.apache.activemq.broker.BrokerService;

/**
 * Starts the ActiveMQ broker that the program and the manager stand-in talk through, with
 * scheduler support on so that delayed sends wait. Run with the project's class path:
 * java -cp "$CP" bin/Broker.java [tcp://127.0.0.1:61616]
 */
public class Broker {
    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("globex");
        broker.setPersistent(false);
        broker.setSchedulerSupport(true);
        broker.setUseJmx(false);
        broker.addConnector(args.length > 0 ? args[0] : "tcp://127.0.0.1:61616");
        broker.start();
        broker.waitUntilStopped();
    }
}

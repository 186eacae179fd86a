import com.qq.opensns.datacollector.DatacollectorClient;
import com.qq.opensns.datacollector.LogType;

/**
 * Reports a sequence of records and a base record to DatacollectorAgent.
 * Run after the build, with the agent up: java -cp target/classes example/Example.java
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DatacollectorClient client = DatacollectorClient.init("demo/shop");
		System.out.println(client.getVersion());

		long seq = client.getNextSeq();
		client.writeContinueLog(LogType.LT_NORMAL, "step=cart&item=42", seq);
		client.writeContinueLog(LogType.LT_NORMAL, "step=pay&note=line1\nline2", seq);
		// Both records wait at the agent under seq and are printed only at this commit.
		client.commit(seq, false);

		client.writeBaseLog(LogType.LT_BASE,
				"user=" + client.encode("a&b=c 100%"), true);
		System.out.println("seq=" + seq);
	}
}

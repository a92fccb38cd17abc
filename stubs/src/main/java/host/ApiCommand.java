// Stand-in for the platform's host: the shell command "api <formId> <apiKey> <json params>": calls the web API plug-in the form's metadata names (<webapi key class>) and prints its result.
package host;

import java.io.PrintStream;
import java.util.Map;

import org.w3c.dom.Element;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.MetadataFiles;
import kd.bos.entity.api.ApiResult;

public class ApiCommand implements Shell.Command {

	private final PrintStream out;

	public ApiCommand(PrintStream out) {
		this.out = out;
	}

	@Override
	public void run(String args) {
		String[] words = args.trim().split("\\s+", 3);
		if (words.length < 2) {
			out.println("usage: api <formId> <apiKey> [json params]");
			return;
		}
		Element form = MetadataFiles.get(words[0]);
		String className = null;
		if (form != null)
			for (Element api : MetadataFiles.children(form, "webapi"))
				if (api.getAttribute("key").equals(words[1]))
					className = api.getAttribute("class");
		if (className == null) {
			out.println("no web API " + words[1] + " on " + words[0]);
			return;
		}
		AbstractBillWebApiPlugin plugin = TypesContainer.createInstance(className);
		Map<String, Object> params = JSON.parseObject(words.length > 2 ? words[2] : "{}");
		ApiResult result = plugin.doCustomService(params);
		out.println((result.getSuccess() ? "success" : "failed") + ": "
				+ (result.getSuccess() ? String.valueOf(result.getData()) : result.getMessage()));
	}
}

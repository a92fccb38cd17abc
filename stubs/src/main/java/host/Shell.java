// Stand-in for the platform's host: a command shell that boots the stand-in and runs what a user types.
package host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Shell {

	/** One shell command: gets the rest of the line after its name. */
	public interface Command {
		void run(String args) throws Exception;
	}

	public final PrintStream out;
	private final Map<String, Command> commands = new LinkedHashMap<>();

	public Shell(PrintStream out) {
		this.out = out;
		commands.put("service", this::service);
		commands.put("show", args -> out.println("(nothing open)"));
		commands.put("op", new OpCommand(out));
		commands.put("api", new ApiCommand(out));
		commands.put("task", new TaskCommand(out));
		FormCommands.register(this);
		SqlCommand.register(this);
		Boot.start();
	}

	/** Adds or replaces a command. */
	public void register(String name, Command command) {
		commands.put(name, command);
	}

	public static void main(String[] args) throws IOException {
		Shell shell = new Shell(new PrintStream(System.out, true, StandardCharsets.UTF_8));
		for (String file : args) {
			try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
				shell.run(new BufferedReader(reader), false);
			}
		}
		shell.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.console() != null);
	}

	public void run(BufferedReader in, boolean prompt) throws IOException {
		String line;
		while (true) {
			if (prompt) {
				out.print("> ");
				out.flush();
			}
			line = in.readLine();
			if (line == null)
				break;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (!prompt)
				out.println("> " + line);
			if (line.equals("quit") || line.equals("exit"))
				break;
			execute(line);
		}
	}

	/** Runs one command line and prints what a user would see; an error is printed, never thrown. */
	public void execute(String line) {
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1].trim() : "";
		Command command = commands.get(words[0]);
		if (command == null) {
			out.println("unknown command: " + words[0] + " (commands: " + String.join(", ", commands.keySet()) + ")");
			return;
		}
		try {
			command.run(rest);
		} catch (InvocationTargetException e) {
			printError(e.getTargetException());
		} catch (Exception e) {
			printError(e);
		}
	}

	public void printError(Throwable e) {
		out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
	}

	/** An argument may name its class ("@type": "kd.bos....") where the method takes a plain Object. */
	private static final ParserConfig ARGS = new ParserConfig();
	static {
		ARGS.setAutoTypeSupport(true);
	}

	/** service name method [json array of arguments] */
	private void service(String rest) throws Exception {
		String[] words = rest.split("\\s+", 3);
		if (words.length < 2) {
			out.println("usage: service <name> <method> [json args]");
			return;
		}
		Class<?> factory = Class.forName("kd.fi.ai.servicehelper.ServiceFactory");
		Object service = factory.getMethod("getService", String.class).invoke(null, words[0]);
		JSONArray args = words.length > 2 ? (JSONArray) JSON.parse(words[2], ARGS) : new JSONArray();
		Method method = findMethod(service.getClass(), words[1], args.size());
		Type[] types = method.getGenericParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++)
			values[i] = args.getObject(i, types[i]);
		method.setAccessible(true);
		Object result = method.invoke(service, values);
		if (method.getReturnType() == void.class)
			out.println("done");
		else
			out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat,
					SerializerFeature.DisableCircularReferenceDetect));
	}

	private static Method findMethod(Class<?> type, String name, int argCount) throws NoSuchMethodException {
		for (Method method : type.getMethods())
			if (method.getName().equals(name) && method.getParameterCount() == argCount)
				return method;
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + argCount + " arguments");
	}
}

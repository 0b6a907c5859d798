package shell;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Replacement for the root shell library: writes each command to a su process, one a line, and
 * waits for the shell to end, giving its exit status (-1 when su cannot run). Its output is
 * discarded, so a chatty command cannot block on it.
 */
public class ShellCommand {
	private final String[] commands;

	private ShellCommand(String[] commands) {
		this.commands = commands;
	}

	public static ShellCommand create(String... commands) {
		return new ShellCommand(commands);
	}

	public int execute() {
		try {
			ProcessBuilder builder = new ProcessBuilder("su");
			builder.redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")));
			builder.redirectErrorStream(true);
			Process process = builder.start();
			DataOutputStream outputStream = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				outputStream.writeBytes(command + "\n");
			}
			outputStream.close();
			return process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}

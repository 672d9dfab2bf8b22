package torvilix.ecbatch.eis.rmi.eccmd;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

/**
 * Builds the argument lists of the outside commands.
 */
public final class Util
{
	private Util()
	{
	}

	/**
	 * The words of a command line: split on blanks, a part in single or double quotes staying one
	 * word (without its quotes). A null line gives no words.
	 */
	public static String[] getArgs(String commandLine)
	{
		List<String> args = new ArrayList<String>();
		if (commandLine != null)
		{
			StringBuilder word = null;
			char quote = 0;
			for (char c : commandLine.toCharArray())
			{
				if (quote != 0 && c == quote)
				{
					quote = 0;
				}
				else if (quote == 0 && (c == '"' || c == '\''))
				{
					quote = c;
					word = word == null ? new StringBuilder() : word;
				}
				else if (quote == 0 && Character.isWhitespace(c))
				{
					if (word != null)
					{
						args.add(word.toString());
						word = null;
					}
				}
				else
				{
					word = (word == null ? new StringBuilder() : word).append(c);
				}
			}
			if (word != null)
			{
				args.add(word.toString());
			}
		}
		return args.toArray(new String[0]);
	}

	/**
	 * The words of the command, then each option (its key, e.g. "-h") and its value, in the order
	 * of the keys.
	 */
	public static String[] getArgs(String cmd, Hashtable<String, String> options)
	{
		return getArgs(cmd, options, null);
	}

	/**
	 * As getArgs(cmd, options), then the last argument when it is not null.
	 */
	public static String[] getArgs(String cmd, Hashtable<String, String> options, String last)
	{
		List<String> args = new ArrayList<String>(List.of(getArgs(cmd)));
		for (String key : new TreeSet<String>(options.keySet()))
		{
			args.add(key);
			args.add(options.get(key));
		}
		if (last != null)
		{
			args.add(last);
		}
		return args.toArray(new String[0]);
	}
}

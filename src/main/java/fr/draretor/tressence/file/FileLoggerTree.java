package fr.draretor.tressence.file;

import fr.draretor.tressence.common.formatter.Formatter;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import timber.log.Timber;

/**
 * A Timber tree that writes the lines at or above its minimum priority to rotating files.
 * The file with generation 0 is the current one; FileHandler shifts the older ones.
 */
public final class FileLoggerTree extends Timber.Tree
{
	private final FileHandler fileHandler;
	private final int minPriority;
	private final Formatter formatter;

	private FileLoggerTree(FileHandler fileHandler, int minPriority, Formatter formatter)
	{
		this.fileHandler = fileHandler;
		this.minPriority = minPriority;
		this.formatter = formatter;
	}

	@Override
	protected boolean isLoggable(String tag, int priority)
	{
		return priority >= minPriority;
	}

	@Override
	protected void log(int priority, String tag, String message, Throwable t)
	{
		fileHandler.publish(new LogRecord(Level.INFO, formatter.format(priority, tag, message)));
	}

	public static final class Builder
	{
		private String fileName;
		private String dirName;
		private int sizeLimit;
		private int fileLimit;
		private int minPriority;
		private Formatter formatter;
		private boolean append;

		/**
		 * @param fileName a file name pattern; %g stands for the file's generation
		 */
		public Builder withFileName(String fileName)
		{
			this.fileName = fileName;
			return this;
		}

		public Builder withDirName(String dirName)
		{
			this.dirName = dirName;
			return this;
		}

		public Builder withSizeLimit(int sizeLimit)
		{
			this.sizeLimit = sizeLimit;
			return this;
		}

		public Builder withFileLimit(int fileLimit)
		{
			this.fileLimit = fileLimit;
			return this;
		}

		public Builder withMinPriority(int minPriority)
		{
			this.minPriority = minPriority;
			return this;
		}

		public Builder withFormatter(Formatter formatter)
		{
			this.formatter = formatter;
			return this;
		}

		public Builder appendToFile(boolean append)
		{
			this.append = append;
			return this;
		}

		public FileLoggerTree build() throws IOException
		{
			FileHandler fileHandler = new FileHandler(new File(dirName, fileName).getPath(), sizeLimit, fileLimit, append);
			fileHandler.setFormatter(new java.util.logging.Formatter()
			{
				@Override
				public String format(LogRecord record)
				{
					return record.getMessage();
				}
			});
			return new FileLoggerTree(fileHandler, minPriority, formatter);
		}
	}
}

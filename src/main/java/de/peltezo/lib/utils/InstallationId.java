package de.peltezo.lib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {
	private static final String IR_FOLDER = "peltezo_lib";
	private static final String ID_FILE = "installation.id";

    /**
     * Cached installation id, read once from the id file.
     */
	private static String id;

	/**
	 * Get the installation id. A new id is created if there is no installation
	 * id set for the current installation.
	 * 
	 * @param context
	 * @return a app specific Id
	 */
	public static String getInstallationId(Context context) {
        // The cached id is returned without touching the file again.
        if(id != null)
            return id;

		File irDir = new File(context.getFilesDir(), IR_FOLDER);
		if (!irDir.exists())
			irDir.mkdirs();
		File installation = new File(irDir, ID_FILE);
		try {
            // Creates the installation id if it doesn't exist.
			if (!installation.exists())
				writeInstallationFile(installation);
            // Read the existing installation id
			id = readInstallationFile(installation);
		} catch (Exception e) {
		}
		return id;
	}

	/**
	 * Read the content of an installation file.
	 * 
	 * @param installation
	 *            The file to read
	 * @return The id from the file
	 * @throws IOException
	 */
	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile file = new RandomAccessFile(installation, "r");
		// The whole file is read as the id. It is written and read with the platform default
		// charset.
		byte[] bytes = new byte[(int) file.length()];
		file.readFully(bytes);
		file.close();
		return new String(bytes);
	}

	/**
	 * Write an installation id in a file.
	 * 
	 * @param installation
	 * @throws IOException
	 */
	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		// A random UUID, written only when the file does not exist yet, so the id stays the same
		// for the installation.
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}

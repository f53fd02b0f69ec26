/*
 * Exercises the FILE module through host calls against the activity's files directory. The tests
 * cover writing, reading a whole file, one line or a hex byte range, stat, and the sync mkdir,
 * rename and unlink calls. They also cover refused paths and error texts. Relative paths, and here
 * even one with a leading slash, resolve under getFilesDir; an absolute path inside the cache
 * directory is accepted as given.
 */
package com.jalsavik.iwindow;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FileModuleTest extends AppHarness {

	private File files;

	@Before
	public void setUp() {
		start(null);
		files = host.activity.getFilesDir();
	}

	private String data(String reply) throws Exception {
		// Successful replies carry their payload under data; failures carry an error text instead.
		return new JSONObject(reply).getString("data");
	}

	@Test
	public void writeThenReadBackWholeByLineAndAsHex() throws Exception {
		send("FILE", "write", "{\"file\":\"notes.txt\",\"data\":\"hello\\nworld\"}");
		assertEquals("hello\nworld", new String(Files.readAllBytes(new File(files, "notes.txt").toPath()), "UTF-8"));
		assertEquals("hello\nworld", data(call("FILE", "read", "{\"file\":\"notes.txt\"}")));
		assertEquals("world\n", data(call("FILE", "read", "{\"file\":\"notes.txt\",\"line\":\"2\"}")));
		assertEquals("failed to read line: line not exist",
				new JSONObject(call("FILE", "read", "{\"file\":\"notes.txt\",\"line\":\"3\"}")).getString("error"));
		// In "hello\nworld", offset 2 with 2 bytes is "ll", which is 6c6c. Offset 6 starts at
		// "world", so asking for 100 bytes yields only its 5.
		assertEquals("6c6c", data(call("FILE", "read", "{\"file\":\"notes.txt\",\"encoding\":\"binary\",\"offset\":\"2\",\"bytes\":\"2\"}")));
		// past the end: the rest of the file, its last byte included
		assertEquals("776f726c64", data(call("FILE", "read", "{\"file\":\"notes.txt\",\"encoding\":\"binary\",\"offset\":\"6\",\"bytes\":\"100\"}")));
		send("FILE", "write", "{\"file\":\"empty\",\"data\":\"\"}");
		// An empty file read as binary gives an empty string, not an error.
		assertEquals("", data(call("FILE", "read", "{\"file\":\"empty\",\"encoding\":\"binary\"}")));
	}

	@Test
	public void statGivesTheSizeOrAnErrorAndTakesAbsolutePathsInTheCacheDir() throws Exception {
		Files.write(new File(host.activity.getCacheDir(), "c.bin").toPath(), new byte[7]);
		String cached = new File(host.activity.getCacheDir(), "c.bin").getAbsolutePath();
		// Seven zero bytes written above give size 7.
		assertEquals(7, new JSONObject(call("FILE", "stat", "{\"file\":\"" + cached + "\"}")).getJSONObject("data").getInt("size"));
		assertEquals("failed to get file infos: file not exist",
				new JSONObject(call("FILE", "stat", "{\"file\":\"missing\"}")).getString("error"));
	}

	@Test
	public void mkdirRenameAndUnlink() throws Exception {
		send("FILE", "mkdirSync", "{\"file\":\"a/b/c\"}");
		assertTrue(new File(files, "a/b/c").isDirectory());

		Files.write(new File(files, "one").toPath(), "1".getBytes());
		// The target's missing parent directories are created, and a later rename onto the same
		// target replaces its content.
		send("FILE", "renameSync", "{\"file\":\"one\",\"newFile\":\"new/dir/two\"}");
		assertFalse(new File(files, "one").exists());
		assertTrue(new File(files, "new/dir/two").exists());

		Files.write(new File(files, "three").toPath(), "3".getBytes());
		send("FILE", "renameSync", "{\"file\":\"three\",\"newFile\":\"new/dir/two\"}");
		assertEquals("3", new String(Files.readAllBytes(new File(files, "new/dir/two").toPath())));

		// The leading slash still lands under the files directory.
		send("FILE", "unlinkSync", "{\"file\":\"/new/dir/two\"}");
		assertFalse(new File(files, "new/dir/two").exists());
	}

	@Test
	public void aPathClimbingOutOfTheAppDirsIsRefused() throws Exception {
		// Error replies start with an unquoted error key, so the tests compare text instead of
		// parsing JSON.
		assertTrue(call("FILE", "read", "{\"file\":\"a/../../outside.txt\"}").startsWith("{error:"));
		assertTrue(call("FILE", "write", "{\"file\":\"../x\",\"data\":\"x\"}").startsWith("{error:"));
		assertFalse(new File(files.getParentFile(), "x").exists());
	}

	@Test
	public void renamingAMissingFileKeepsTheExistingTarget() throws Exception {
		Files.write(new File(files, "kept").toPath(), "k".getBytes());
		// A failed rename must not delete or overwrite the existing target.
		send("FILE", "renameSync", "{\"file\":\"missing\",\"newFile\":\"kept\"}");
		assertEquals("k", new String(Files.readAllBytes(new File(files, "kept").toPath())));
	}

	@Test
	public void errorRepliesCarryTheMessageRaisedInsideTheModule() throws Exception {
		assertEquals("{error:\"Invalid file path: ../x\"}", call("FILE", "read", "{\"file\":\"../x\"}"));
		assertTrue(call("FILE", "chmod", "{}").contains("chmod"));
	}
}

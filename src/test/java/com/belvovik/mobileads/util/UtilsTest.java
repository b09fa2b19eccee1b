/*
 * Tests the Strings, Files and Lists helpers: reading a UTF-8 stream, the empty-text check,
 * creating directories, file length as an int, and turning lists into ArrayLists. Files are made
 * in a TemporaryFolder that JUnit removes after each test.
 */
package com.belvovik.mobileads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@Test
	public void fromStreamKeepsCharactersAcrossTheChunkBoundary() throws Exception {
		// Each repeat of the ten characters is 21 UTF-8 bytes: nine two-byte letters and the
		// three-byte euro sign. So 3000 characters make 6300 bytes, and a read that ends in the
		// middle of a character must still be joined correctly.
		StringBuilder text = new StringBuilder();
		while (text.length() < 3000) text.append("ąčęėįšųūž€");
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);

		assertEquals(text.toString(), Strings.fromStream(new ByteArrayInputStream(bytes)));
	}

	@Test
	public void isEmptyOnlyForAnEmptyText() {
		assertTrue(Strings.isEmpty(""));
		assertFalse(Strings.isEmpty(" "));
		// Null counts as not empty; only the zero-length string is empty.
		assertFalse(Strings.isEmpty(null));
	}

	@Test
	public void createDirectoryMakesOrFindsFoldersButNotFiles() throws Exception {
		String made = mFolder.getRoot() + "/a/b";
		assertTrue(Files.createDirectory(made).isDirectory());
		// Calling it again on a directory that already exists returns that directory rather than
		// null.
		assertEquals(new File(made), Files.createDirectory(made));
		// A path that names an ordinary file gives null, and so does a null path.
		assertNull(Files.createDirectory(mFolder.newFile("plain").getPath()));
		assertNull(Files.createDirectory(null));
	}

	@Test
	public void intLengthOfFiles() throws Exception {
		File file = mFolder.newFile("five");
		java.nio.file.Files.write(file.toPath(), new byte[5]);
		assertEquals(5, Files.intLength(file));
		assertEquals(0, Files.intLength(new File(mFolder.getRoot(), "missing")));
		assertEquals(0, Files.intLength(null));
	}

	@Test
	public void asStringArrayListKeepsArrayListsAndCopiesOthers() {
		ArrayList<String> arrayList = new ArrayList<>(List.of("a"));
		// An ArrayList comes back as the same object, any other list as an equal copy, and null as
		// an empty list.
		assertSame(arrayList, Lists.asStringArrayList(arrayList));
		LinkedList<String> linked = new LinkedList<>(List.of("a", "b"));
		assertEquals(linked, Lists.asStringArrayList(linked));
		assertTrue(Lists.asStringArrayList(null).isEmpty());
	}
}

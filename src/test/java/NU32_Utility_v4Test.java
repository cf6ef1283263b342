import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.serial.Serial;

/**
 * The jobs of the sketch, run in its window against the board stand-in (stubs/nu32-board), in the
 * order a user takes them, then the rules they rest on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class NU32_Utility_v4Test {

	static final String BOOT = "/dev/ttyUSB90", DEBUG = "/dev/ttyUSB91";
	static Process board;
	static File folder;
	static NU32_Utility_v4 sketch;

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("nu32").toFile();
		board = new ProcessBuilder("stubs/nu32-board").redirectError(new File(folder, "board.log")).start();
		await(() -> new File(BOOT).exists() && new File(DEBUG).exists());
		sketch = new NU32_Utility_v4();
		PApplet.runSketch(new String[] {"--sketch-path=" + folder, "NU32_Utility_v4"}, sketch);
		await(() -> sketch.frameCount > 1);
	}

	@AfterAll
	static void stop() {
		board.destroy();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	// what a control of the ControlP5 replacement shows, read from its field
	static Object shown(Object control, String name) throws Exception {
		for (Class<?> c = control.getClass(); ; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(control);
			}
			catch (NoSuchFieldException e) {
				// declared higher up
			}
		}
	}

	static float port(String name) {
		return Arrays.asList(Serial.list()).indexOf(name);
	}

	static String bootLog() {
		return sketch.bootTextarea.text();
	}

	static String boardLog() {
		try {
			return new String(Files.readAllBytes(new File(folder, "board.log").toPath()));
		}
		catch (Exception e) {
			return "";
		}
	}

	// a STOP or CONT signal to the bootloader stand-in, as a board that stops or starts answering
	static void signalTheBoard(String signal) throws Exception {
		board.descendants().filter(p -> p.info().commandLine().orElse("").contains("NU32Board")).forEach(p -> {
			try {
				new ProcessBuilder("bash", "-c", "kill -" + signal + " " + p.pid()).start().waitFor();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	static long programFramesAnswered() {
		return boardLog().lines().filter(line -> line.startsWith("board: program")).count();
	}

	@Test
	@Order(1)
	void startShowsBothPortLists() throws Exception {
		assertEquals(715, sketch.width);
		assertEquals(600, sketch.height);
		assertEquals(Serial.list().length, ((List<?>) shown(sketch.bootListbox, "items")).size());
		assertTrue(((List<?>) shown(sketch.debugListbox, "items")).contains("port: " + DEBUG));
		assertTrue((Boolean) shown(sketch.butExit, "visible"));
	}

	@Test
	@Order(2)
	void opensTheBootloaderPort() throws Exception {
		sketch.InitSerial(port(BOOT), 0);
		assertEquals("Opened " + BOOT + " for bootloading", shown(sketch.txtlblBootcom, "text"));
		assertTrue((Boolean) shown(sketch.butConnect, "visible"));
		assertFalse((Boolean) shown(sketch.bootListbox, "visible"));
	}

	@Test
	@Order(3)
	void connectsToTheBootloader() throws Exception {
		sketch.Connect(0);
		await(() -> bootLog().contains("Trying to connect...\nConnected to bootloader v1.3!\n"));
		await(() -> sketch.tryConnect == 0);
		assertTrue((Boolean) shown(sketch.butProgram, "visible"));
	}

	@Test
	@Order(4)
	void choosesAHexFile() throws Exception {
		File hex = new File(folder, "a_program_of_twenty_five_lines.hex");
		Files.write(hex.toPath(), Collections.nCopies(25, ":100000000102030405060708090A0B0C0D0E0F1011"));
		sketch.hexSelected(hex);
		String path = hex.getAbsolutePath();
		assertEquals("HEX = ..." + path.substring(path.length() - 25), shown(sketch.txtlblHex, "text"));
	}

	@Test
	@Order(5)
	void programsTheBoard() throws Exception {
		sketch.Program(0);
		await(() -> bootLog().endsWith("Programing complete!\n"));
		assertTrue(bootLog().contains("Erasing flash...\nFlash erased!\nProgrammed 10 of 25\nProgrammed 20 of 25\nProgrammed 25 of 25\n"));
	}

	@Test
	@Order(6)
	void requestsBootThenConnects() throws Exception {
		sketch.Request_Boot(0);
		await(() -> bootLog().endsWith("Boot requested...\nTrying to connect...\nConnected to bootloader v1.3!\n"));
	}

	@Test
	@Order(7)
	void runsTheUserProgram() throws Exception {
		await(() -> sketch.tryConnect == 0);
		sketch.Run(0);
		assertTrue(bootLog().endsWith("Leaving bootloader...\n"));
		assertFalse((Boolean) shown(sketch.butProgram, "visible"));
		await(() -> boardLog().contains("run the user program"));
	}

	@Test
	@Order(8)
	void opensTheDebugPortButNotTheBootPort() throws Exception {
		sketch.InitSerial(port(BOOT), 1);
		assertEquals("", sketch.serialDebugcom);
		sketch.InitSerial(port(DEBUG), 1);
		assertEquals("Opened " + DEBUG + " for debugging", shown(sketch.txtlblDebugcom, "text"));
		assertTrue((Boolean) shown(sketch.recTextarea, "visible"));
		assertFalse(sketch.plotMode);
	}

	@Test
	@Order(9)
	void aPortOpenForDebugIsNotOpenedForBoot() throws Exception {
		sketch.Close_Boot_Port(0);
		sketch.InitSerial(port(DEBUG), 0);
		assertEquals("", sketch.serialBootcom);
		assertFalse(sketch.serialBootOK);
	}

	@Test
	@Order(10)
	void closesTheBootloaderPort() throws Exception {
		sketch.InitSerial(port(BOOT), 0);
		sketch.Close_Boot_Port(0);
		assertTrue((Boolean) shown(sketch.bootListbox, "visible"));
		assertFalse((Boolean) shown(sketch.butSelecthex, "visible"));
		assertEquals("", bootLog());
	}

	@Test
	@Order(11)
	void sendsALineAndShowsTheEcho() throws Exception {
		sketch.Send_to_NU32("hello board");
		await(() -> sketch.recTextarea.text().equals("hello board\r\n"));
	}

	@Test
	@Order(12)
	void savesTheText() throws Exception {
		sketch.Save_Debug(0);
		assertEquals("hello board\r\n", Files.readAllLines(new File(folder, "debug_data.txt").toPath()).get(0) + "\r\n");
	}

	@Test
	@Order(13)
	void clearsTheText() throws Exception {
		sketch.Clear_Debug(0);
		await(() -> sketch.recTextarea.text().isEmpty());
	}

	@Test
	@Order(14)
	void plotsWhatTheBoardSends() throws Exception {
		sketch.debugTypeRadio.activate(1);
		assertTrue(sketch.plotMode);
		assertFalse((Boolean) shown(sketch.recTextarea, "visible"));
		sketch.Send_to_NU32("100 200 300");
		await(() -> sketch.rollingIndex == 1);
		assertArrayEquals(new int[] {100, 200, 300, 0, 0, 0}, new int[] {sketch.buffA[0], sketch.buffB[0], sketch.buffC[0], sketch.buffD[0], sketch.buffE[0], sketch.buffF[0]});
	}

	@Test
	@Order(15)
	void dropsALineOver200Characters() throws Exception {
		sketch.Send_to_NU32(new String(new char[101]).replace("\0", "5 ") + "\n400");
		await(() -> sketch.rollingIndex == 3);
		assertEquals(0, sketch.buffA[1]);
		assertEquals(400, sketch.buffA[2]);
	}

	@Test
	@Order(16)
	void savesThePlot() throws Exception {
		sketch.Save_Plot(0);
		assertTrue(new File(folder, "plot_screenshot.png").length() > 0);
		List<String> rows = Files.readAllLines(new File(folder, "plot_data.txt").toPath());
		assertEquals(500, rows.size());
		assertEquals("100 200 300 0 0 0", rows.get(0));
	}

	@Test
	@Order(17)
	void clearsThePlot() {
		sketch.Clear_Plot(0);
		assertEquals(0, sketch.rollingIndex);
		assertEquals(0, Arrays.stream(sketch.buffA).sum());
	}

	@Test
	@Order(18)
	void closesTheDebugPort() throws Exception {
		sketch.Close_Debug_Port(0);
		assertTrue((Boolean) shown(sketch.debugListbox, "visible"));
		assertFalse((Boolean) shown(sketch.debugTypeRadio, "visible"));
		assertFalse((Boolean) shown(sketch.inputTextfield, "visible"));
	}

	@Test
	@Order(19)
	void connectsWhenTheReplyEndsInAnEscapedCrcByte() throws Exception {
		// the debug port echoes, so the connect frame comes back as the reply: its CRC 0x1021 ends
		// in 0x10, sent as 0x10 0x10 before the EOT
		sketch.InitSerial(port(DEBUG), 0);
		sketch.Connect(0);
		await(() -> sketch.tryConnect == 0);
		assertTrue(bootLog().endsWith("Connected to bootloader v33.16!\n"));
		sketch.Close_Boot_Port(0);
	}

	@Test
	@Order(20)
	void programsFromTheFirstLineAgainAfterAChunkGetsNoReply() throws Exception {
		File hex = new File(folder, "three_hundred_lines.hex");
		Files.write(hex.toPath(), Collections.nCopies(300, ":100000000102030405060708090A0B0C0D0E0F1011"));
		sketch.InitSerial(port(BOOT), 0);
		sketch.hexSelected(hex);
		long answered = programFramesAnswered();
		sketch.Program(0);
		await(() -> sketch.linesDone >= 10);
		signalTheBoard("STOP");
		Thread.sleep(1000); // the chunk now out waits for its reply
		long sent = sketch.linesDone / 10;
		await(() -> sketch.program == 0);
		assertTrue(bootLog().endsWith("Could not program...\n"));
		signalTheBoard("CONT");
		await(() -> programFramesAnswered() == answered + sent); // the late reply is in
		sketch.Program(0);
		await(() -> bootLog().endsWith("Programing complete!\n"));
		assertTrue(bootLog().contains("Could not program...\nErasing flash...\nFlash erased!\nProgrammed 10 of 300\n"));
	}

	@Test
	void crcOfTheCommentsExamples() {
		assertEquals(0x1021, sketch.CalculateCrc(new byte[] {0x01}));
		assertEquals(0x2042, sketch.CalculateCrc(new byte[] {0x02}));
	}

	@Test
	void connectReplyWithEscapedVersionBytes() {
		sketch.parse_message("\u0001\u0010\u0001\u0010\u0001\u0010\u0004\u0085\u0044\u0004");
		assertTrue(bootLog().endsWith("Connected to bootloader v1.4!\n"));
		sketch.parse_message("\u0001\u0010\u0001\u0003\u0010\u0010\u0052\u0070\u0004");
		assertTrue(bootLog().endsWith("Connected to bootloader v3.16!\n"));
	}

	@Test
	void plotLinesWithFewerValuesAndTheWrap() {
		sketch.rollingIndex = 499;
		sketch.buffC[499] = 9;
		sketch.plotRec = "7 8";
		sketch.addToPlot();
		assertEquals(7, sketch.buffA[499]);
		assertEquals(8, sketch.buffB[499]);
		assertEquals(0, sketch.buffC[499]);
		assertEquals(0, sketch.rollingIndex);
	}

	@Test
	void hexCallbackRejectsOtherFilesAndCancel() throws Exception {
		sketch.hexSelected(new File("/tmp/prog.txt"));
		assertEquals("No HEX file selected", shown(sketch.txtlblHex, "text"));
		assertFalse(sketch.havePath);
		sketch.hexSelected(new File("/a.hex"));
		assertEquals("HEX = /a.hex", shown(sketch.txtlblHex, "text"));
		sketch.hexSelected(null);
		assertEquals("No HEX file selected", shown(sketch.txtlblHex, "text"));
		assertFalse(sketch.havePath);
	}

	@Test
	void programWithoutAHexFileAsksForOne() throws Exception {
		sketch.hexSelected(null);
		sketch.Program(0);
		await(() -> sketch.program == 0);
		assertTrue(bootLog().endsWith("Select a HEX file!\n"));
	}
}

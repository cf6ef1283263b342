import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlFont;
import controlP5.ControlP5;
import controlP5.ListBox;
import controlP5.RadioButton;
import controlP5.Textarea;
import controlP5.Textfield;
import controlP5.Textlabel;

import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.serial.Serial;

public class NU32_Utility_v4 extends PApplet {

	/**
	 * Index 0 is the bootloader port and index 1 the debug port. serialEvent tells them apart by
	 * this position.
	 */
	Serial[] comPorts = new Serial[2] ; // make an array of Serial objects for boot and debug ports
	ControlP5 controlP5;
	ControlFont font;

	int[] buffA = new int[500];        // data to plot
	int[] buffB = new int[500];
	int[] buffC = new int[500];
	int[] buffD = new int[500];
	int[] buffE = new int[500];
	int[] buffF = new int[500];
	int rollingIndex;                 // index into buffA for rolling plot

	// Table for fast CRC calculation, polynomial 0x1021
	int[] crc_table = new int[] {
			0x00000, 0x01021, 0x02042, 0x03063, 0x04084, 0x050a5, 0x060c6, 0x070e7,
			0x08108, 0x09129, 0x0a14a, 0x0b16b, 0x0c18c, 0x0d1ad, 0x0e1ce, 0x0f1ef
	};

	Textlabel txtlblBootcom;// GUI items
	ListBox bootListbox;
	Button butCloseBoot;
	Button butExit;
	Textlabel txtlblDebugcom;
	ListBox debugListbox;
	Button butCloseDebug;
	Button butSelecthex;
	Textlabel txtlblHex;
	Button butRequestboot;
	Button butConnect;
	Button butProgram;
	Button butRun;
	Textarea bootTextarea;
	RadioButton debugTypeRadio;
	Textfield inputTextfield;
	Textarea recTextarea;
	Button butClearDebug;
	Button butSaveDebug;
	Button butClearPlot;
	Button butSavePlot;

	float[] plotData;
	Boolean serialBootOK, serialDebugOK;
	String serialBootcom, serialDebugcom, loadPath;
	Boolean havePath;  // do we have a HEX file to program
	String rec, plotRec, recString;
	Boolean plotMode;		

	/**
	 * program runs 1 (send erase), 2 (wait for erase), 3 (send chunks). tryConnect runs 1 (send
	 * connect), 2 (wait). 0 means idle for both.
	 */
	volatile int mode, program, requestBoot, tryConnect, linesDone, prevGoTo;
	float nextPercent;


	public void setup() {

		size(715, 600);
		smooth();
		frameRate(30);
		serialBootOK=false; // false if boot serial port is not open
		serialDebugOK=false; // false if debug serial port is not open

		for (int i=0; i<500; i++) {
			buffA[i] = 0;
			buffB[i] = 0;
			buffC[i] = 0;
			buffD[i] = 0;
			buffE[i] = 0;
			buffF[i] = 0;
		}

		rollingIndex = 0;

		controlP5 = new ControlP5(this);
		controlP5.setColorBackground(color(207, 237, 252));
		controlP5.setColorForeground(color(167, 216, 240));
		controlP5.setColorActive(color(137, 198, 227));
		controlP5.setColorLabel(0);

		font = new ControlFont(createFont("Verdana", 20, true));

		create_boot_serial();
		create_debug_serial();

		butExit = controlP5.addButton("Exit_App", 1.0f, 10, 570, 170, 20);
		butSelecthex = controlP5.addButton("Select_HEX", 1.0f, 10, 75, 170, 20);
		butSelecthex.setVisible(false);
		txtlblHex = controlP5.addTextlabel("txtlblHex", "No HEX file selected", 10, 105);
		txtlblHex.setColorValueLabel(0);
		txtlblHex.setVisible(false);
		butRequestboot = controlP5.addButton("Request_Boot", 1.0f, 10, 125, 80, 20);
		butRequestboot.setVisible(false);
		butConnect = controlP5.addButton("Connect", 1.0f, 100, 125, 80, 20);
		butConnect.setVisible(false);
		butProgram = controlP5.addButton("Program", 1.0f, 10, 150, 170, 20);
		butProgram.setVisible(false);
		butRun = controlP5.addButton("Run", 1.0f, 10, 175, 170, 20);
		butRun.setVisible(false);
		bootTextarea = controlP5.addTextarea("boot", "", 10, 200, 170, 365);
		bootTextarea.showScrollbar();
		bootTextarea.scroll(1.0f);
		bootTextarea.setColor(0);
		bootTextarea.setColorBackground(color(255, 255, 255));
		bootTextarea.setVisible(false);

		debugTypeRadio = controlP5.addRadioButton("DebugType", 210, 50);
		debugTypeRadio.setVisible(false);
		debugTypeRadio.addItem("Text", 0);
		debugTypeRadio.addItem("Plot", 1);
		debugTypeRadio.setNoneSelectedAllowed(false);
		inputTextfield = controlP5.addTextfield("Send_to_NU32", 250, 50, 200, 20);
		inputTextfield.setVisible(false);
		inputTextfield.keepFocus(false);
		inputTextfield.setColorValueLabel(0);
		inputTextfield.setColorBackground(color(255, 255, 255));
		recTextarea = controlP5.addTextarea("text", "", 210, 100, 490, 490);
		recTextarea.showScrollbar();
		recTextarea.scroll(1.0f);
		recTextarea.setColor(0);
		recTextarea.setColorBackground(color(255, 255, 255));
		recTextarea.setVisible(false);
		butClearDebug = controlP5.addButton("Clear_Debug", 1.0f, 460, 50, 80, 20);
		butClearDebug.setVisible(false);
		butSaveDebug = controlP5.addButton("Save_Debug", 1.0f, 550, 50, 80, 20);
		butSaveDebug.setVisible(false);
		
		butClearPlot = controlP5.addButton("Clear_Plot", 1.0f, 460, 50, 80, 20);
		butClearPlot.setVisible(false);
		butSavePlot = controlP5.addButton("Save_Plot", 1.0f, 550, 50, 80, 20);
		butSavePlot.setVisible(false);				

		serialBootcom ="";
		serialDebugcom ="";
		loadPath = "";
		havePath = false;
		rec = "";
		plotRec = "";
		recString = "";
		plotMode = false;

		mode=0;
		program=0;
		requestBoot=0;
		tryConnect=0;
		linesDone=0;
		prevGoTo=0;
		nextPercent=0;
	}

	public void draw() { 

		background(224);
		fill(95);
		rect(200, 0, 5, height); //divider bar

		if (requestBoot == 1) {
			// "B" is written twice, 100 ms apart, and then the connect sequence starts in this
			// same frame.
			comPorts[0].write("B"); // send us to the bootloader
			delay(100);
			comPorts[0].write("B"); // send us to the bootloader
			bootTextarea.setText(bootTextarea.text()+"Boot requested...\n");
			delay(100);
			requestBoot = 0;

			tryConnect = 1; // go ahead and try to connect
			Connect(0);
		}

		else if (tryConnect == 1) {
			byte[] CmdJustConnect = {0x01};
			bootTextarea.setText(bootTextarea.text()+"Trying to connect...\n");
			// mode 1 means waiting for the connect reply, 2 the erase reply, and 3 a program-chunk
			// reply. Each is set before its command goes out, so that a quick reply is not missed.
			mode = 1;
			message(CmdJustConnect, 1, CalculateCrc(CmdJustConnect));
			tryConnect = 2;
		}

		else if (tryConnect == 2) {
			float startMs = millis();
			// Busy-waits inside draw() until parse_message, called from serialEvent, resets mode.
			// The window does not redraw during this wait.
			while (mode == 1) {
				if (millis()-startMs > 10000) {
					println("did not connect");
					bootTextarea.setText(bootTextarea.text()+"Could not connect...\n");
					butProgram.setVisible(false);
					butRun.setVisible(false);
					tryConnect = 0;

					break;
				}
			}

			// tryConnect still equals 2 only if the timeout branch did not run, so this is the
			// success path.
			if (tryConnect == 2) {
				butProgram.setVisible(true); // show the program button
				butRun.setVisible(true);
			}

			tryConnect = 0;
		}

		else if (program == 1) {
			if (havePath) {
				byte[] CmdEraseFlash = {0x02};
				println("erase");
				bootTextarea.setText(bootTextarea.text()+"Erasing flash...\n");
				mode = 2;
				message(CmdEraseFlash, 1, CalculateCrc(CmdEraseFlash));
				program = 2;
			}
			else {
				bootTextarea.setText(bootTextarea.text()+"Select a HEX file!\n");
				program = 0;
			}
		}

		else if (program == 2) {
			float startMs = millis();
			while (mode == 2) {
				if (millis()-startMs > 10000) {
					println("did not erase");
					bootTextarea.setText(bootTextarea.text()+"Could not erase...\n");
					program = 0;
					break;
				}
			}
			if (program == 2) {
				program = 3;
			}

		}
		else if (program == 3) {
			println("making the binary");
			// The file is re-read on every frame of programming. linesDone and prevGoTo carry the
			// position from one frame to the next.
			String[] lines = loadStrings(loadPath);
			int len = 0; //compute receving buffer length
			for (int i=0; i<lines.length; i++) {
				len += (lines[i].length()-1);
			}
			int numBytes = len/2; // number of bytes to receive
			println("total num bytes = " + numBytes);

			// send the lines in small chunks
			if (linesDone < lines.length) {
				int length = 0;
				int goTo; 
				// Sends at most 10 lines per frame. Example: 25 lines go out as 0-10, 10-20, then
				// 20-25. On the next frame linesDone equals lines.length, which takes the
				// completion branch.
				if (linesDone+10 > lines.length) {
					linesDone = lines.length;
					goTo = lines.length; // this will be the end index
				}
				else {
					linesDone = linesDone+10;
					goTo = linesDone;
				}

				println("goTo = "+goTo+" prevGoTo = "+prevGoTo+" lines done = "+linesDone+" out of "+lines.length);


				for (int i=prevGoTo; i<goTo; i++) {
					length += (lines[i].length()-1); 
				}

				// Sized by the count of hex characters in the chunk, with the command byte 0x03 at
				// index 0 followed by the decoded bytes.
				byte[] fileBuffer = new byte[length];

				fileBuffer[0] = 0x03;
				int count = 1;
				for (int i=prevGoTo; i<goTo; i++) { // convert 2 chars into 1 byte
					// Skips the leading colon and reads two characters at a time. Each line must
					// therefore have an even number of characters after the colon, or substring
					// runs past the end.
					for (int j=1; j<lines[i].length(); j += 2) { // start after the colon
						fileBuffer[count] = (byte) unhex(lines[i].substring(j, j+2)); // convert each 2 characters to a byte
						count++;
					}
				}

				prevGoTo = goTo; // for next time

				mode = 3;
				message(fileBuffer, length, CalculateCrc(fileBuffer));
				
				// see if we need to issue a progress message
				float percent = (((float) linesDone)/lines.length)*100;
				println("percent = "+percent);
				// nextPercent rises by 10 per message, so progress lines appear at most once per
				// chunk. Example: 25 lines report at 40, 80 and 100 percent.
				if (percent >= nextPercent) {
					bootTextarea.setText(bootTextarea.text()+"Programmed "+linesDone+" of "+lines.length+"\n");
					nextPercent+=10;
				}

				float startMs = millis();
				while (mode == 3) {
					if (millis()-startMs > 10000) {
						println("did not respond to program packet");
						bootTextarea.setText(bootTextarea.text()+"Could not program...\n");
						// the next Program press starts again from the first line
						linesDone = 0;
						prevGoTo = 0;
						nextPercent = 0;
						program = 0;
						break;
					}
				}
			} // closes if (linesdone

			else { // done with all the lines
				// Resetting the counters lets the next Program press start again from the first
				// line.
				linesDone = 0;
				prevGoTo = 0;
				program = 0;
				nextPercent = 0;
				bootTextarea.setText(bootTextarea.text()+"Programing complete!\n");
			}


		} // closes else if (program


		if (plotMode == true ) {
			plotGraph();
		}
		else {
			recTextarea.setText(recString);
		}

	} // draw ends

	public void controlEvent(ControlEvent theEvent) {
		if (theEvent.isGroup()) {

			if (theEvent.name()=="bootList") {
				// The list value is the index passed to addItem, which is the same index into
				// Serial.list().
				InitSerial(theEvent.group().value(), 0); 
			}

			if (theEvent.name()=="debugList") {
				InitSerial(theEvent.group().value(), 1); 
			}

			if (theEvent.name()=="DebugType") {

				if (theEvent.group().value()==0.0f) {
					recTextarea.setVisible(true);
					butClearDebug.setVisible(true);
					butSaveDebug.setVisible(true);
					butClearPlot.setVisible(false);
					butSavePlot.setVisible(false);
					plotMode = false;
					println("text");
				}
				
				if (theEvent.group().value()==1.0f) {
					recTextarea.setVisible(false);
					butClearDebug.setVisible(false);
					butSaveDebug.setVisible(false);
					butClearPlot.setVisible(true);
					butSavePlot.setVisible(true);
					plotMode = true;
					println("plot");
				}
				
			}
		}
	}

	public void Select_HEX(int theValue) {
		println("select hex");
		selectInput("Select your .hex file", "hexSelected");
	}

	public void hexSelected(File selection) {
		loadPath = selection == null ? null : selection.getAbsolutePath();
		if (loadPath == null)  {
			txtlblHex.setValue("No HEX file selected");
			havePath = false;
		}
		else {
			String sub = loadPath.substring(loadPath.length()-4, loadPath.length()); // last 4 characters
			// The extension check is case-sensitive, so a name ending in ".HEX" is rejected.
			if (sub.equals(".hex")) {
				havePath = true;
				if (loadPath.length()>25) {
					// Only the last 25 characters of a long path are shown, after "...".
					txtlblHex.setValue("HEX = ..." + loadPath.substring(loadPath.length()-25, loadPath.length()));
				}
				else {
					txtlblHex.setValue("HEX = "+loadPath);
				}
			}
			else {
				txtlblHex.setValue("No HEX file selected");
				havePath = false;
			}
		}
	}

	public void Request_Boot(int theValue) {
		println("request boot");
		requestBoot = 1;
	}

	public void Connect(int theValue) {
		println("connect");
		tryConnect = 1;
	}

	public void Program(int theValue) {
		println("program");
		program = 1;
	}

	public void Run(int theValue) {
		byte[] CmdRunUser = {0x05};
		println("run");
		bootTextarea.setText(bootTextarea.text()+"Leaving bootloader...\n");
		// After leaving the bootloader these buttons stay hidden until a later connect succeeds.
		butProgram.setVisible(false);
		butRun.setVisible(false);
		message(CmdRunUser, 1, CalculateCrc(CmdRunUser));
	}           

	public void Close_Boot_Port(int theValue) {
		// The port is only stopped here. Its slot in comPorts keeps the stopped object until the
		// next InitSerial.
		comPorts[0].clear();
		comPorts[0].stop();
		serialBootcom = "";
		txtlblBootcom.setValue("Select a Bootloader port");
		serialBootOK = false;
		butCloseBoot.setVisible(false);
		bootListbox.setVisible(true);
		butSelecthex.setVisible(false);
		txtlblHex.setVisible(false);
		butRequestboot.setVisible(false);
		butConnect.setVisible(false);
		butProgram.setVisible(false);
		butRun.setVisible(false);
		bootTextarea.setVisible(false);
		bootTextarea.setText("");
		println("close boot port");
	} 

	public void Close_Debug_Port(int theValue) {
		comPorts[1].clear();
		comPorts[1].stop();
		serialDebugcom = "";
		txtlblDebugcom.setValue("Select a debug port");
		serialDebugOK = false;
		debugListbox.setVisible(true);
		butCloseDebug.setVisible(false);
		debugTypeRadio.setVisible(false);
		inputTextfield.setVisible(false);
		inputTextfield.keepFocus(false);
		recTextarea.setVisible(false);
		butClearDebug.setVisible(false);
		butSaveDebug.setVisible(false);
		butClearPlot.setVisible(false);
		butSavePlot.setVisible(false);
		plotMode = false;
		println("close debug port");
	} 

	public void Clear_Debug(int theValue) {
		recTextarea.setText("");
		recString = "";
		println("clear debug");
	}

	public void Save_Debug(int theValue) {
		println("save debug");
		PrintWriter output;
		output = createWriter("debug_data.txt");
		output.println(recString); // use line break
		output.flush();
		output.close();
	}

	public void Clear_Plot(int theValue) {
		println("clear plot");
		for (int i=0; i<500; i++) {
			buffA[i] = 0;
			buffB[i] = 0;
			buffC[i] = 0;
			buffD[i] = 0;
			buffE[i] = 0;
			buffF[i] = 0;
		}
		rollingIndex = 0;
	}

	public void Save_Plot(int theValue) {
		println("save plot");

		// The screenshot captures the whole window, not just the plot area.
		save("plot_screenshot.png"); // take a picture of the screen

		PrintWriter output;
		output = createWriter("plot_data.txt");
		for (int i=0; i<500; i++) {
			output.println(buffA[i] + " " + buffB[i] + " " + buffC[i] + " " + buffD[i] + " " + buffE[i] + " " + buffF[i]);
		}
		output.flush();
		output.close();

	}

	public void Exit_App(int theValue) {
		println("exit");
		// Only ports marked open are stopped, because the array slots are null until InitSerial
		// runs.
		if (serialBootOK) {
			comPorts[0].clear();
			comPorts[0].stop();
		}
		if (serialDebugOK) {
			comPorts[1].clear();
			comPorts[1].stop();
		}
		exit();
	}                    

	public void Send_to_NU32(String msg) {
		println("send "+msg);
		comPorts[1].write(msg);
		// Every submitted line is terminated with a single '\n'.
		comPorts[1].write('\n');
	} 

	public void create_boot_serial() {
		txtlblBootcom = controlP5.addTextlabel("txtlblBootcom", "Select a bootloader port", 10, 10);
		txtlblBootcom.setColorValueLabel(0);
		bootListbox = controlP5.addListBox("bootList", 10, 30, 180, 120);
		bootListbox.captionLabel().toUpperCase(false);
		bootListbox.captionLabel().set("Ports available:");
		String wholename;
		String whichport;
		for( int i = 0; i < Serial.list().length; i++){
			wholename = Serial.list()[i];
			// Long port names are cut to their last 29 characters for display only. The item value
			// stays the full-list index.
			if (wholename.length()>30) {
				whichport = wholename.substring(wholename.length()-29, wholename.length());
			}
			else {
				whichport = wholename;
			}
			bootListbox.addItem("port: "+whichport, i);
		}
		butCloseBoot = controlP5.addButton("Close_Boot_Port", 1.0f, 10, 25, 90, 20);
		butCloseBoot.setVisible(false);
	}

	public void create_debug_serial() {
		txtlblDebugcom = controlP5.addTextlabel("txtlblDebugcom", "Select a debug port", 210, 10);
		txtlblDebugcom.setColorValueLabel(0);
		debugListbox = controlP5.addListBox("debugList", 210, 30, 260, 120);
		debugListbox.captionLabel().toUpperCase(false);
		debugListbox.captionLabel().set("Ports available:");
		for( int i = 0; i < Serial.list().length; i++){
			String wholename = Serial.list()[i];
			debugListbox.addItem("port: "+wholename, i);
		}
		butCloseDebug = controlP5.addButton("Close_Debug_Port", 1.0f, 210, 25, 90, 20);
		butCloseDebug.setVisible(false);
	}

	public void InitSerial(float n, int type) {
		if (type==0) { // boot port
			// A port already opened as the debug port is not reopened as the boot port. The
			// reverse check is made below.
			if (serialDebugcom.equals(Serial.list()[(int) n])) {
				println("don't open that one");
			}
			else {
				comPorts[0] = new Serial(this, Serial.list()[(int) n], 230400, 'N', 8, 1.0f);
				serialBootcom = Serial.list()[(int) n];
				// Makes serialEvent fire for the boot port only when 0x04 (EOT) arrives. The debug
				// port has no such setting and is read one character at a time.
				comPorts[0].bufferUntil(4); // 0x04 is EOT. signifies end of message
				println("done init boot serial");
				String whichport;
				if (serialBootcom.length()>15) {
					whichport = serialBootcom.substring(serialBootcom.length()-15, serialBootcom.length());
				}
				else {
					whichport = serialBootcom;
				}
				txtlblBootcom.setValue("Opened "+whichport+" for bootloading");
				println("initializing serial "+(int) n+" in serial.list()");
				serialBootOK = true;
				butCloseBoot.setVisible(true);
				bootListbox.setVisible(false);
				butSelecthex.setVisible(true);
				txtlblHex.setVisible(true);
				butRequestboot.setVisible(true);
				butConnect.setVisible(true);
				butProgram.setVisible(false);
				butRun.setVisible(false);
				bootTextarea.setVisible(true);
			}
		}

		if (type==1) { // debug port
			if (serialBootcom.equals(Serial.list()[(int) n])) {
				println("don't open that one");
			}
			else {
				comPorts[1] = new Serial(this, Serial.list()[(int) n], 230400, 'N', 8, 1.0f);
				serialDebugcom = Serial.list()[(int) n];
				println("done init debug serial");
				txtlblDebugcom.setValue("Opened "+serialDebugcom+" for debugging");
				println("initializing serial "+(int) n+" in serial.list()");
				serialDebugOK = true;
				debugListbox.setVisible(false);
				butCloseDebug.setVisible(true);
				debugTypeRadio.setVisible(true);
				inputTextfield.setVisible(true);
				inputTextfield.keepFocus(true);
				debugTypeRadio.activate(0);  // activate text choice
			}
		}
	}

	public void serialEvent(Serial p) {  
		// figure out which serial port triggered
		int whichPort = -1;

		for (int i=0; i<comPorts.length; i++) {
			if (p == comPorts[i]) {
				whichPort = i;
			}
		}

		if (whichPort == 0) {
			String temp = p.readStringUntil(0x04); // read whole string until EOT character
			rec += temp;
			int len = rec.length();
			if (len > 1) { // we have at least 2 characters
				// bufferUntil fires on every 0x04, but a 0x04 right after 0x10 is escaped data,
				// not the end of the frame. In that case rec keeps accumulating until a real EOT
				// arrives. The 0x10 may itself be escaped data, such as a CRC byte 0x10 sent as
				// 0x10 0x10, so only an odd run of 0x10 before the 0x04 escapes it.
				int escapes = 0;
				while (escapes < len-1 && (byte) rec.charAt(len-2-escapes) == 0x10) {
					escapes++;
				}
				if (escapes % 2 == 1) { // the 0x04 is escaped
					// wait for the real EOT
				}
				else { // it's safe so read
					// Clearing rec after each complete frame keeps the next reply from being
					// parsed together with this one.
					parse_message(rec); // goto parse_message, and now that you have a complete message clear out rec
					rec = "";

				}
			}
		}

		if (whichPort == 1) {
			if (plotMode == false) {
				char temp = p.readChar();
				// Each incoming '\n' is stored as "\r\n" for the text area and the saved file.
				if (temp == '\n') {
					recString += '\r'; // new line
					recString += '\n'; // new line
				}
				else {
					recString += temp;
				}
			}
			else {
				char temp = p.readChar();
				if (temp == '\n') {
					addToPlot();
					plotRec = "";
				}
				else {
					plotRec += temp;
					// A line longer than 200 characters without a newline is discarded, and
					// collection starts over.
					if (plotRec.length() > 200) {// 200 characters max per line
						plotRec = "";
					} 
				}
			}
		} // closes whichport==1
	} // closes serial event

	// message takes a buffer of characters as input, and makes a packet to ship
	// according to the bootloader protocol.
	// add 0x10 characters where needed, and automatically add sync chars, etc
	public void message(byte[] buffer, int numchars, int crc) {
		// Packet layout is sync 0x01, payload, CRC low byte, CRC high byte, EOT 0x04, so the 4
		// covers sync, both CRC bytes and EOT. Any 0x01, 0x04 or 0x10 in payload or CRC is
		// preceded by 0x10. Example: payload {0x01} has CRC 0x1021 and is sent as 01 10 01 21 10
		// 10 04, 7 bytes.
		int count = numchars + 4; // total packet length starting with 1 and sync characters
		// add for escape sequence preceding every required character
		for (int i=0; i<numchars; i++) {
			if (buffer[i]==0x01 || buffer[i]==0x04  || buffer[i] == 0x10) {
				count++; // they need an additional DLE character
			}
		}
		// The CRC bytes are escaped under the same rule as the payload, so the receiver never sees
		// a bare 0x04 before the real EOT.
		if ((byte) crc == 0x01  || (byte) crc == 0x04  || (byte) crc == 0x10) {
			count++;
		}
		if ((byte) (crc>>8) == 0x01  || (byte) (crc>>8) == 0x04  || (byte) (crc>>8) == 0x10) {
			count++;
		}

		// now fill in the packet
		byte[] packet = new byte[count];

		packet[0] = 0x01; // sync
		int count2 = 1;
		for (int i=0; i<numchars; i++) {
			if (buffer[i]==0x01 || buffer[i]==0x04  || buffer[i] == 0x10) {
				packet[count2] = 0x10;
				count2++;
			}
			packet[count2] = buffer[i];
			count2++;
		}

		if ((byte) crc == 0x01  || (byte) crc == 0x04  || (byte) crc == 0x10) {
			packet[count2] = 0x10;
			count2++;
		}
		packet[count2] = (byte) crc;
		count2++;
		if ((byte) (crc>>8) == 0x01  || (byte) (crc>>8) == 0x04  || (byte) (crc>>8) == 0x10) {
			packet[count2] = 0x10;
			count2++;
		}
		packet[count2] = (byte) (crc>>8);
		count2++;

		packet[count2] = 0x04; // eot

		comPorts[0].write(packet); // send the whole thing
	}

	// Code calculates a 16-bit CRC over all characters in a buffer
	public int CalculateCrc(byte[] buffer) {
		// CRC-16 with polynomial 0x1021 and initial value 0, fed one nibble at a time through the
		// 16-entry table. It covers only the raw payload, never the sync, escapes or EOT. Example:
		// {0x01} gives 0x1021, {0x02} gives 0x2042.
		int crc = 0;
		int len = buffer.length;
		for ( int i=0; i<len; i++ )
		{
			// crc is not masked between steps and buffer[i] >> 4 sign-extends, so the & 0x0F below
			// is what keeps the index inside the table.
			int index = ( crc >> 12 ) ^ ( buffer[i] >> 4 ); // high nibble
			crc = crc_table[index & 0x0F] ^ ( crc << 4 );
			index = ( crc >> 12 ) ^ ( buffer[i] >> 0 ); // low nibble
			crc = crc_table[index & 0x0F] ^ ( crc << 4 );
		}
		return crc & 0xFFFF;
	} 

	// parse_message takes a message from the NU32 and does what is needed.
	// it reports versions from CMD_CONNECT
	public void parse_message(String message) {
		// convert message to byte array
		byte[] messageBuffer = new byte[message.length()];
		for (int i=0; i<message.length(); i++) {
			messageBuffer[i] = (byte) message.charAt(i);
		}
		// Byte 0 is the sync and byte 1 the command echo. The connect command 0x01 must itself be
		// escaped, so its reply shows up as 0x10 0x01.
		if (messageBuffer[1] == 0x10 && messageBuffer[2] == 0x01) { // this was a reply to CMD_CONNECT
			byte major, minor;
			// The version bytes may each be escaped, which shifts where the minor byte sits.
			if (messageBuffer[3] == 0x10) { // this was escaped
				major = messageBuffer[4];
				if (messageBuffer[5] == 0x10) { // this was also escaped
					minor = messageBuffer[6];
				}
				else {
					minor = messageBuffer[5];
				}
			}
			else {
				major = messageBuffer[3];
				if (messageBuffer[4] == 0x10) { // this was escaped
					minor = messageBuffer[5];
				}
				else {
					minor = messageBuffer[4];
				}
			}
			bootTextarea.setText(bootTextarea.text()+"Connected to bootloader v"+major+"."+minor+"!\n");
			// Resetting mode to 0 is what ends the wait loops in draw(). Every reply type handled
			// here must reset it, or draw() sits out the full 10 second timeout.
			mode = 0;
		}

		if (messageBuffer[1] == 0x02) { // this was a reply to CMD_ERASE_FLASH
			bootTextarea.setText(bootTextarea.text()+"Flash erased!\n");
			mode = 0;
		}

		if (messageBuffer[1] == 0x03) { // this was a reply to CMD_PROGRAM_FLASH
			mode = 0;
		}
	}

	// take a line from serial in and parse it for integers, then put into buffers
	public void addToPlot() {
		// Up to six space-separated integers fill buffA to buffF in order. Missing columns are
		// stored as 0, and a line with more than six values writes nothing for that slot.
		if (plotRec!=null) {
			int[] myInts = PApplet.parseInt(split(plotRec, ' '));

			if (myInts.length ==0) {
				buffA[rollingIndex] = 0;
				buffB[rollingIndex] = 0;
				buffC[rollingIndex] = 0;
				buffD[rollingIndex] = 0;
				buffE[rollingIndex] = 0;
				buffF[rollingIndex] = 0;
			}

			if (myInts.length ==1) {
				buffA[rollingIndex] = myInts[0];
				buffB[rollingIndex] = 0;
				buffC[rollingIndex] = 0;
				buffD[rollingIndex] = 0;
				buffE[rollingIndex] = 0;
				buffF[rollingIndex] = 0;
			}

			if (myInts.length ==2) {
				buffA[rollingIndex] = myInts[0];
				buffB[rollingIndex] = myInts[1];
				buffC[rollingIndex] = 0;
				buffD[rollingIndex] = 0;
				buffE[rollingIndex] = 0;
				buffF[rollingIndex] = 0;
			}

			if (myInts.length ==3) {
				buffA[rollingIndex] = myInts[0];
				buffB[rollingIndex] = myInts[1];
				buffC[rollingIndex] = myInts[2];
				buffD[rollingIndex] = 0;
				buffE[rollingIndex] = 0;
				buffF[rollingIndex] = 0;
			}

			if (myInts.length ==4) {
				buffA[rollingIndex] = myInts[0];
				buffB[rollingIndex] = myInts[1];
				buffC[rollingIndex] = myInts[2];
				buffD[rollingIndex] = myInts[3];
				buffE[rollingIndex] = 0;
				buffF[rollingIndex] = 0;
			}

			if (myInts.length ==5) {
				buffA[rollingIndex] = myInts[0];
				buffB[rollingIndex] = myInts[1];
				buffC[rollingIndex] = myInts[2];
				buffD[rollingIndex] = myInts[3];
				buffE[rollingIndex] = myInts[4];
				buffF[rollingIndex] = 0;
			}

			if (myInts.length ==6) {
				buffA[rollingIndex] = myInts[0];
				buffB[rollingIndex] = myInts[1];
				buffC[rollingIndex] = myInts[2];
				buffD[rollingIndex] = myInts[3];
				buffE[rollingIndex] = myInts[4];
				buffF[rollingIndex] = myInts[5];
			}

			// Circular buffer of 500 samples. rollingIndex always points at the oldest sample,
			// which is the next one overwritten.
			rollingIndex++;
			if (rollingIndex==500) {
				rollingIndex = 0; // start over, try not to drop a beat
			}
		}
	}

	public void plotGraph() {
		// draw a blank background
		int offset = 210;
		int ground = 595;
		int legendoffset = 695;
		int legendgroundstart = 135;

		fill(255);
		rect(offset, ground-512, 500, 512);

		fill(0);
		text("send up to 6 integers valued 0-512", offset+165, 30); 
		text("separated by spaces ending with a slash n", offset+165, 40);

		fill(255, 0, 0); // red
		text("a", legendoffset, legendgroundstart);
		fill(0, 255, 0); // green
		text("b", legendoffset, legendgroundstart+10);
		fill(0, 0, 255); // blue
		text("c", legendoffset, legendgroundstart+20); 
		fill(150, 15, 150); // purple
		text("d", legendoffset, legendgroundstart+30);
		fill(252, 156, 0); // orange
		text("e", legendoffset, legendgroundstart+40); 
		fill(0, 252, 246); // cyan
		text("f", legendoffset, legendgroundstart+50);   

		stroke(0);
		for (int xline=offset+100; xline<offset+500; xline+=100) {
			line(xline, ground, xline, ground-512);
		}
		for (int yline=ground-100; yline>ground-512; yline-=100) {
			line(offset, yline, offset+500, yline);
		}


		noStroke();
		// from rollingIndex to end...
		int index = rollingIndex;
		for (int i=0; i<500; i++) {
			fill(255, 0, 0); // red
			// y = ground - value, so values 0 to 512 land inside the white box, and other values
			// are drawn outside it.
			ellipse(i+offset, ground-buffA[index], 4, 4);
			fill(0, 255, 0); // green
			ellipse(i+offset, ground-buffB[index], 4, 4);
			fill(0, 0, 255); // blue
			ellipse(i+offset, ground-buffC[index], 4, 4);
			fill(150, 15, 150); // purple
			ellipse(i+offset, ground-buffD[index], 4, 4);
			fill(252, 156, 0); // orange
			ellipse(i+offset, ground-buffE[index], 4, 4);
			fill(0, 252, 246); // cyan
			ellipse(i+offset, ground-buffF[index], 4, 4);

			index++;
			if (index==500) {
				index = 0;
			}
		}
	}

	static public void main(String args[]) {
		PApplet.main(new String[] {"--bgcolor=#F0F0F0", "NU32_Utility_v4"});
	}
}

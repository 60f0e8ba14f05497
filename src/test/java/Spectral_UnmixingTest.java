/*
 * JUnit tests that drive the Spectral_Unmixing plug-in inside a headless ImageJ and check its
 * list, dialogs and result images. A daemon thread, started once per class, answers every modal
 * dialog: it records the dialog text in messages and presses the button whose label equals answer.
 * Each test builds a synthetic stack (slice 1 the open image, slice k+1 filter k), adds
 * rectangular selections, presses buttons and then reads result images by title. Before and after
 * each test, messages, answer and all open windows are reset, so each test starts clean.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.MultiLineLabel;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Drives the plug-in as ImageJ does: started through IJ.runPlugIn, buttons pressed, results read
 * through WindowManager. Modal dialogs are answered by a background thread that keeps their text.
 */
public class Spectral_UnmixingTest
{
	// Fractions of the open signal that luciferase A and B give in filters 1 and 2.
	static final double[] SPECTRUM_A = {0.6, 0.4};
	/**
	 * With these columns the spectral matrix has determinant 0.6*0.8-0.2*0.4 = 0.4. Its singular
	 * values are about 1.023 and 0.391, a ratio of about 2.62, which the unmix test expects to see
	 * reported as 2.6.
	 */
	static final double[] SPECTRUM_B = {0.2, 0.8};
	/**
	 * Luciferase A alone covers x 0 to 4 over the full height; pixels x 5 to 14 hold both.
	 */
	static final Rectangle REGION_A = new Rectangle(0, 0, 5, 10);
	static final Rectangle REGION_B = new Rectangle(15, 0, 5, 10);

	/**
	 * Written by the answering thread and read by tests, so iteration must hold its lock, as
	 * shown() does.
	 */
	static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Volatile because the answering thread reads the label that a test sets.
	 */
	static volatile String answer = "OK";

	@BeforeClass
	public static void startImageJ()
	{
		// Gives a running ImageJ for plug-ins and WindowManager without showing its main window.
		new ImageJ(ImageJ.NO_SHOW);
		Thread answering = new Thread(Spectral_UnmixingTest::answerDialogs);
		// A daemon thread so its endless loop does not keep the JVM alive after the tests.
		answering.setDaemon(true);
		answering.start();
	}

	@Before
	public void clearMessages()
	{
		messages.clear();
		// Tests that answer "No" or "Yes" would otherwise leak that choice into the next test.
		answer = "OK";
	}

	@After
	public void closeWindows()
	{
		// Closing the plug-in window lets the next start() open a fresh one.
		Spectral_Unmixing window = Spectral_Unmixing.getInstance();
		if (window != null)
			window.close();
		// The ternary covers a null ID list when no image is open.
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList())
		{
			ImagePlus imp = WindowManager.getImage(id);
			// Clearing changes keeps close() from raising a save prompt.
			imp.changes = false;
			imp.close();
		}
		WindowManager.setTempCurrentImage(null);
	}

	/**
	 * Polls every 20 ms for showing dialogs. Each one is handled once: its text is recorded, then
	 * one of its buttons is pressed.
	 */
	static void answerDialogs()
	{
		// Weak keys let disposed dialogs be collected. add() returns false on a repeat, so a
		// dialog that is still showing is never pressed twice.
		Set<Window> answered = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
		while (true)
		{
			for (Window w : Window.getWindows())
			{
				if (!(w instanceof Dialog) || !w.isShowing() || !answered.add(w))
					continue;
				StringBuilder text = new StringBuilder();
				List<Button> buttons = new ArrayList<Button>();
				collect(w, text, buttons);
				messages.add(text.toString().trim());
				// The first button is the fallback when no label matches answer.
				Button press = buttons.get(0);
				// Labels are trimmed because buttons may pad them, as in " OK ". The last match
				// wins.
				for (Button b : buttons)
					if (b.getLabel().trim().equals(answer))
						press = b;
				final Button pressed = press;
				// Listeners run later on the event thread, so this loop keeps polling while the
				// pressed dialog's handler records the choice and closes it.
				EventQueue.invokeLater(() ->
				{
					for (ActionListener l : pressed.getActionListeners())
						l.actionPerformed(new ActionEvent(pressed, ActionEvent.ACTION_PERFORMED, pressed.getLabel()));
				});
			}
			IJ.wait(20);
		}
	}

	/**
	 * Walks the tree depth first, one text line per label, and collects buttons in component
	 * order, which press() and the button order assertion rely on.
	 */
	static void collect(Container c, StringBuilder text, List<Button> buttons)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof Label)
				text.append(((Label) child).getText()).append('\n');
			else if (child instanceof MultiLineLabel)
			{
				try
				{
					// The text of a MultiLineLabel is read from its private lines array.
					// Reflection errors are rethrown unchecked so the test fails.
					Field lines = MultiLineLabel.class.getDeclaredField("lines");
					lines.setAccessible(true);
					text.append(String.join("\n", (String[]) lines.get(child))).append('\n');
				}
				catch (ReflectiveOperationException e)
				{
					throw new RuntimeException(e);
				}
			}
			else if (child instanceof Button)
				buttons.add((Button) child);
			else if (child instanceof Container)
				collect((Container) child, text, buttons);
		}
	}

	static Spectral_Unmixing start()
	{
		// Returns the instance runPlugIn created, even when that instance does not show itself.
		return (Spectral_Unmixing) IJ.runPlugIn("Spectral_Unmixing", "");
	}

	/**
	 * dispatchEvent runs the handler on this thread before returning. Every button with the label
	 * is pressed, and an unknown label does nothing.
	 */
	static void press(Spectral_Unmixing window, String label)
	{
		List<Button> buttons = new ArrayList<Button>();
		collect(window, new StringBuilder(), buttons);
		for (Button b : buttons)
			if (b.getLabel().equals(label))
				b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
	}

	static boolean shown(String start)
	{
		// Holding the list lock keeps the answering thread from adding while this loop iterates.
		synchronized (messages)
		{
			for (String m : messages)
				if (m.startsWith(start))
					return true;
		}
		return false;
	}

	/**
	 * Slice 1 is the open image, slice k+1 the image through filter k. Luciferase A is alone in
	 * REGION_A (amount 100), B alone in REGION_B (amount 200), both at 50 between them; pixel (10,5)
	 * has filtered values 70 and 30, which the two spectra only reach with a negative amount of B.
	 */
	static ImagePlus showStack(double[] spectrumA, double[] spectrumB)
	{
		ImageStack stack = new ImageStack(20, 10);
		// k runs to length inclusive, giving length+1 slices: one open image plus one per filter.
		for (int k = 0; k <= spectrumA.length; k++)
		{
			FloatProcessor fp = new FloatProcessor(20, 10);
			for (int x = 0; x < 20; x++)
				for (int y = 0; y < 10; y++)
				{
					// Example: at x = 7, a = b = 50, so filter 1 is 50*0.6+50*0.2 = 40, filter 2
					// is 50*0.4+50*0.8 = 60, and open is 100.
					double a = x < 5 ? 100 : x < 15 ? 50 : 0;
					double b = x < 5 ? 0 : x < 15 ? 50 : 200;
					fp.putPixelValue(x, y, k == 0 ? a + b : a * spectrumA[k - 1] + b * spectrumB[k - 1]);
				}
			stack.addSlice("slice" + k, fp);
		}
		// The open value stays 100. Solving 0.6a+0.2b = 70 and 0.4a+0.8b = 30 gives a = 125 and b
		// = -25.
		stack.getProcessor(1).putPixelValue(10, 5, 100);
		// With one filter there is no slice 3 to change.
		if (spectrumA.length == 2)
		{
			stack.getProcessor(2).putPixelValue(10, 5, 70);
			stack.getProcessor(3).putPixelValue(10, 5, 30);
		}
		ImagePlus imp = new ImagePlus("test stack", stack);
		imp.show();
		// Makes the stack the current image for WindowManager calls from this thread.
		WindowManager.setTempCurrentImage(imp);
		return imp;
	}

	static void addRegion(Spectral_Unmixing window, ImagePlus imp, Rectangle r)
	{
		imp.setRoi(new Roi(r.x, r.y, r.width, r.height));
		press(window, "Add");
	}

	static Spectral_Unmixing twoRegions(ImagePlus imp)
	{
		Spectral_Unmixing window = start();
		addRegion(window, imp, REGION_A);
		addRegion(window, imp, REGION_B);
		return window;
	}

	/**
	 * Slice is 1-based. The assertion fails if no image has that title.
	 */
	static float value(String title, int slice, int x, int y)
	{
		ImagePlus imp = WindowManager.getImage(title);
		assertNotNull(title + " is shown", imp);
		return imp.getStack().getProcessor(slice).getf(x, y);
	}

	@Test
	public void openWindowOnceAndAgainAfterClosing()
	{
		Spectral_Unmixing first = start();
		assertTrue(first.isShowing());
		assertSame(first, WindowManager.getFrame("Spectral Unmixing"));
		List<Button> buttons = new ArrayList<Button>();
		collect(first, new StringBuilder(), buttons);
		List<String> labels = new ArrayList<String>();
		for (Button b : buttons)
			labels.add(b.getLabel());
		assertEquals(Arrays.asList("Add", "Delete", "Unmix", "Iterative Unmix", "SVDofimages"), labels);

		// A second start leaves the first window as the only frame and returns an instance that is
		// not shown.
		Spectral_Unmixing second = start();
		assertFalse(second.isShowing());
		assertSame(first, WindowManager.getFrame("Spectral Unmixing"));

		// A window closing event, not close(), is what frees the single window for a new start.
		first.dispatchEvent(new WindowEvent(first, WindowEvent.WINDOW_CLOSING));
		assertFalse(first.isShowing());
		Spectral_Unmixing third = start();
		assertTrue(third.isShowing());
		assertNotSame(first, third);
	}

	@Test
	public void addStoresSelectionsUnderFirstUnusedName()
	{
		ImagePlus imp = showStack(SPECTRUM_A, SPECTRUM_B);
		Spectral_Unmixing window = twoRegions(imp);
		assertArrayEquals(new String[] {"Luciferase1", "Luciferase2"}, window.getList().getItems());
		assertEquals(REGION_B, ((Roi) window.getROIs().get("Luciferase2")).getBounds());

		window.getList().select(0);
		press(window, "Delete");
		// The name freed by Delete is reused, but the item is appended at the end of the list.
		addRegion(window, imp, REGION_A);
		assertArrayEquals(new String[] {"Luciferase2", "Luciferase1"}, window.getList().getItems());
	}

	@Test
	public void addReportsMissingImageAndSelection()
	{
		Spectral_Unmixing window = start();
		press(window, "Add");
		assertTrue(shown("There are no images open."));

		// An open image without a selection gives its own message, and nothing is added.
		showStack(SPECTRUM_A, SPECTRUM_B).deleteRoi();
		press(window, "Add");
		assertTrue(shown("The active image does not have a selection."));
		assertEquals(0, window.getList().getItemCount());
	}

	@Test
	public void selectingAnItemPutsItsSelectionBack()
	{
		ImagePlus imp = showStack(SPECTRUM_A, SPECTRUM_B);
		Spectral_Unmixing window = twoRegions(imp);
		imp.setRoi(new Roi(8, 2, 3, 3));
		window.getList().select(0);
		// AWT's select() fires no ItemEvent, so one is dispatched by hand.
		window.getList().dispatchEvent(new ItemEvent(window.getList(), ItemEvent.ITEM_STATE_CHANGED, 0, ItemEvent.SELECTED));
		assertEquals(REGION_A, imp.getRoi().getBounds());
	}

	@Test
	public void deleteRemovesSelectedOrAllAfterAsking()
	{
		ImagePlus imp = showStack(SPECTRUM_A, SPECTRUM_B);
		Spectral_Unmixing window = twoRegions(imp);
		addRegion(window, imp, REGION_A);
		window.getList().select(1);
		// Removes the second of three items. The others keep their names, so Luciferase3 is not
		// renumbered.
		press(window, "Delete");
		assertArrayEquals(new String[] {"Luciferase1", "Luciferase3"}, window.getList().getItems());
		assertNull(window.getROIs().get("Luciferase2"));

		answer = "No";
		// With nothing selected, Delete asks before clearing the whole list.
		press(window, "Delete");
		assertTrue(shown("Delete all items on the list?"));
		assertEquals(2, window.getList().getItemCount());

		answer = "Yes";
		press(window, "Delete");
		assertEquals(0, window.getList().getItemCount());
		assertTrue(window.getROIs().isEmpty());

		press(window, "Delete");
		assertTrue(shown("The list is empty."));
	}

	@Test
	public void unmixGivesAmountsOfEachLuciferase()
	{
		File spectra = new File("spectralmatrix.txt");
		File inverse = new File("spectralinversionmatrix.txt");
		// Deleting first makes the isFile check prove that this run wrote both files in the
		// working directory.
		spectra.delete();
		inverse.delete();
		Spectral_Unmixing window = twoRegions(showStack(SPECTRUM_A, SPECTRUM_B));
		press(window, "Unmix");

		assertTrue(shown("conditional value of spectral matrix is 2.6"));
		assertTrue(spectra.isFile() && inverse.isFile());
		assertEquals(100, value("Stacks of Luciferases", 1, 0, 0), 1e-3);
		assertEquals(0, value("Stacks of Luciferases", 2, 0, 0), 1e-3);
		assertEquals(50, value("Stacks of Luciferases", 1, 7, 3), 1e-3);
		assertEquals(50, value("Stacks of Luciferases", 2, 7, 3), 1e-3);
		assertEquals(200, value("Stacks of Luciferases", 2, 19, 9), 1e-3);
		// The negative amount from the pixel set in showStack is kept by plain Unmix.
		assertEquals(-25, value("Stacks of Luciferases", 2, 10, 5), 1e-3);
		assertEquals(0, value("Residuals image open-predicted open", 1, 7, 3), 1e-3);
		closeWindows();

		// Nine regions, each alone in its own pixel and filter: slice LuciferaseN holds region N.
		ImageStack stack = new ImageStack(9, 1);
		// Filter k is 100 only at pixel k-1, so region N has a unit spectrum and the spectral
		// matrix is the identity.
		for (int k = 0; k <= 9; k++)
		{
			FloatProcessor fp = new FloatProcessor(9, 1);
			for (int x = 0; x < 9; x++)
				fp.setf(x, 0, k == 0 || k == x + 1 ? 100 : 0);
			stack.addSlice(fp);
		}
		ImagePlus imp = new ImagePlus("nine regions", stack);
		imp.show();
		WindowManager.setTempCurrentImage(imp);
		window = start();
		for (int x = 0; x < 9; x++)
			addRegion(window, imp, new Rectangle(x, 0, 1, 1));
		press(window, "Unmix");
		for (int x = 0; x < 9; x++)
			assertEquals(100, value("Stacks of Luciferases", x + 1, x, 0), 1e-3);
	}

	@Test
	public void unmixRefusesEmptyListTooFewImagesAndUnseparableSpectra()
	{
		Spectral_Unmixing window = start();
		showStack(SPECTRUM_A, SPECTRUM_B);
		press(window, "Unmix");
		press(window, "Iterative Unmix");
		assertTrue(shown("The list is empty."));
		closeWindows();

		ImagePlus imp = showStack(new double[] {0.6}, new double[] {0.2});
		window = twoRegions(imp);
		// Three regions but only one filtered slice.
		addRegion(window, imp, REGION_A);
		press(window, "Unmix");
		assertTrue(shown("You need at least as many filtered images as luciferases"));
		closeWindows();

		window = start();
		imp = showStack(SPECTRUM_A, SPECTRUM_B);
		addRegion(window, imp, REGION_A);
		// This square lies inside REGION_A, so both spectra are identical.
		addRegion(window, imp, new Rectangle(1, 1, 3, 3));
		press(window, "Unmix");
		assertTrue(shown("the spectra of the luciferases are not fully orthogonal"));
		closeWindows();

		// Determinant 0.6*0.42-0.58*0.4 = 0.02, against 0.4 for the normal spectra.
		window = twoRegions(showStack(SPECTRUM_A, new double[] {0.58, 0.42}));
		press(window, "Unmix");
		assertTrue(shown("the spectra of the luciferases are so close that the spectral matrix is ill conditioned"));
		assertNull(WindowManager.getImage("Stacks of Luciferases"));
	}

	@Test
	public void iterativeUnmixKeepsAmountsNonNegative()
	{
		Spectral_Unmixing window = twoRegions(showStack(SPECTRUM_A, SPECTRUM_B));
		press(window, "Iterative Unmix");

		assertTrue(shown("number of iterations"));
		assertEquals(100, value("Stacks of Luciferases", 1, 0, 0), 1e-3);
		assertEquals(50, value("Stacks of Luciferases", 2, 7, 3), 1e-3);
		assertEquals(200, value("Stacks of Luciferases", 2, 19, 9), 1e-3);
		// Iterative unmixing clamps the -25 of plain Unmix to exactly 0.
		assertEquals(0, value("Stacks of Luciferases", 2, 10, 5), 0);
		assertEquals(1, value("Convergence of Luciferases", 1, 7, 3), 0);
		assertEquals(0, value("Residuals image open-predicted open", 1, 7, 3), 1e-3);
		closeWindows();

		// One filter for two luciferases gives the orthogonality message here, not the filter
		// count message.
		window = twoRegions(showStack(new double[] {0.6}, new double[] {0.2}));
		press(window, "Iterative Unmix");
		assertTrue(shown("the spectra of the luciferases are not fully orthogonal"));
		assertNull(WindowManager.getImage("Stacks of Luciferases"));
	}

	@Test
	public void svdKeepsLargestSingularValues()
	{
		ImageStack stack = new ImageStack(20, 10);
		for (int k = 1; k <= 2; k++)
		{
			FloatProcessor fp = new FloatProcessor(20, 10);
			for (int x = 0; x < 20; x++)
				for (int y = 0; y < 10; y++)
					fp.putPixelValue(x, y, 100 * k + 2 * ((x + y) % 2 == 0 ? 1 : -1));
			stack.addSlice(fp);
		}
		new ImagePlus("test stack", stack).show();
		press(start(), "SVDofimages");

		assertTrue(shown("Percent variance to include"));
		// The simplified image drops the checkerboard and leaves the slice means 100 and 200.
		assertEquals(100, value("simplified image", 1, 3, 4), 1e-3);
		assertEquals(200, value("simplified image", 2, 4, 4), 1e-3);
	}

	@Test
	public void scriptCallsDriveTheOpenWindow()
	{
		// Holds only because closeWindows closed the previous test's window.
		assertNull(Spectral_Unmixing.getInstance());
		Spectral_Unmixing window = start();
		ImagePlus imp = showStack(SPECTRUM_A, SPECTRUM_B);
		imp.setRoi(new Roi(REGION_A));
		assertTrue(Spectral_Unmixing.getInstance().runCommand("add"));
		assertArrayEquals(new String[] {"Luciferase1"}, window.getList().getItems());
		// An unknown command returns false.
		assertFalse(Spectral_Unmixing.getInstance().runCommand("measure"));
	}
}

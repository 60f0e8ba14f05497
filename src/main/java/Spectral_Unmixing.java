/*
 * Runs as a single ImageJ window that keeps a list of named selections, each marking the region of
 * one luciferase, and turns a filtered image stack into one image per luciferase. The list and the
 * rois table share the same LuciferaseN keys, and add and delete change them together. Unmix
 * converts the current stack to float and divides every slice by slice 1. It then averages each
 * region over slices 2 onward into a spectral matrix, saves and inverts that matrix, and
 * multiplies it into the pixel matrix of those slices. It shows the result and a residual image.
 * Iterative Unmix starts from that linear result and refines it with a nonnegative multiplicative
 * update, while SVDofimages rebuilds each slice from its strongest singular vectors.
 */
import Jama.Matrix;
import Jama.SingularValueDecomposition;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.gui.GUI;
import ij.gui.GenericDialog;
import ij.gui.MessageDialog;
import ij.gui.Roi;
import ij.gui.YesNoCancelDialog;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.plugin.frame.PlugInFrame;
import ij.plugin.frame.Recorder;
import ij.process.Blitter;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;
import ij.process.StackProcessor;
import ij.util.Tools;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

public class Spectral_Unmixing extends PlugInFrame implements ActionListener, ItemListener, Measurements
{

	Panel panel;
	/**
	 * Holds the one open window; the constructor sets it, and close and window closing clear it so
	 * that a later run can build a new window.
	 */
	static Frame instance;
	/**
	 * Shows the region names in the order they were added; each item is also a key in rois, so the
	 * two must be changed together.
	 */
	List list;
	/**
	 * Maps each region name to a cloned Roi; its size is the number of luciferases that unmix and
	 * iterativeunmix use.
	 */
	Hashtable rois = new Hashtable();
	/**
	 * Last region added and the slice it was on, both recorded by add.
	 */
	Roi roiCopy;
	int slice2;
	/**
	 * Set by delete when Cancel is pressed in its dialog.
	 */
	boolean canceled;
	/**
	 * True only while runCommand runs, so that delete skips its confirmation dialog.
	 */
	boolean macro;
	


	public Spectral_Unmixing() 
	{
		super("Spectral Unmixing");
		// When a window is already open, it is brought to the front and this constructor returns
		// before building any controls.
		if (instance != null)
		{
			instance.toFront();
			return;
		}
		instance = this;
		ImageJ ij = IJ.getInstance();
		addKeyListener(ij);
		WindowManager.addWindow(this);
		setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		list = new List(16, true);
		// Placeholder text sets the list's width during pack and is removed right after, so the
		// list starts empty.
		list.add("0123456789012");		
		list.addItemListener(this);
		list.addKeyListener(ij);
		add(list);
		panel = new Panel();
		int nButtons = IJ.isJava2()?10:9;
		panel.setLayout(new GridLayout(nButtons, 1, 3, 0));
		addButton("Add");
		addButton("Delete");
		addButton("Unmix");
		addButton("Iterative Unmix");
		addButton("SVDofimages");
		add(panel);
		pack();
		list.remove(0);
		GUI.center(this);
		show();
		
		
	}
	


	public void actionPerformed(ActionEvent e) 
	{
		String label = e.getActionCommand();
		if (label == null)
			return;
		if (label.equals("Add"))
		{
			add();
		}
		
		else if (label.equals("Delete"))
		{
			delete(false);
		}
		else if (label.equals("Unmix"))
		{
			unmix();
		}	
		else if (label.equals("SVDofimages"))
		{
			svdofimages();
		}
		else if (label.equals("Iterative Unmix"))
		{
			iterativeunmix();
		}

	}

	boolean add() 
	{	
	
		ImagePlus imp = getImage();
		if (imp == null) return false;
		Roi roi = imp.getRoi();
		if (roi==null)
			return error("The active image does not have a selection.");
		String label = null;
		// Maps the selection type to a short code; an angle, or any type not listed, leaves label
		// null, and add returns false with no message.
		switch (roi.getType()) 
		{
			case Roi.RECTANGLE: label="R"; break;
			case Roi.OVAL: label="O"; break;
			case Roi.POLYGON: label="P"; break;
			case Roi.FREEROI: label="F"; break;
			case Roi.TRACED_ROI: label="T"; break;
			case Roi.LINE: label="L"; break;
			case Roi.POLYLINE: label="PL"; break;
			case Roi.FREELINE: label="FL"; break;
			case Roi.ANGLE: label=null; break;
			case Roi.COMPOSITE: label="C"; break;
		} 
		
		if (label==null) 
		{
			return false;
		}
		String name = roi.getName();
		int n = imp.getCurrentSlice();
		if (name!=null && roiCopy!=null && name.equals(roiCopy.getName())&& name.indexOf('-')!=-1)
		{
			Rectangle r1 = roi.getBounds();
			Rectangle r2 = roiCopy.getBounds();	
			if (r1.x!=r2.x || r1.y!=r2.y || n!=slice2)
				name = null;
		}
			
		// The stored name is always the lowest free LuciferaseN found by getUniqueName, so a gap
		// left by delete is filled first.
		name = getUniqueName("Luciferase", rois);	
		
		list.add(name);
		// The image's selection is named and a clone is stored, so later edits to the selection on
		// the image don't change the stored region.
		roi.setName(name);			
		roiCopy = (Roi)roi.clone();
		slice2 = n;
		rois.put(name, roiCopy);
		// Records an ROI Manager style Add step when the macro recorder is on.
		if (Recorder.record) Recorder.record("roiManager", "Add");
		
		return true;
		
			
	}
	
	

	void addButton(String label) 
	{
		Button b = new Button(label);
		b.addActionListener(this);
		
		panel.add(b);
	
	}
	
	
	// add all the ROIs together and put it into an array
	Matrix analyseroi(ImagePlus imp, Hashtable regions)
	{
		
	
		ImageStack stack = imp.getStack();
		
		int nSlices = stack.getSize();
		// With nSlices slices and n regions, pixels has n rows and nSlices-1 columns; the returned
		// transpose has one row per slice from 2 onward and one column per region.
		int n = regions.size();
		
		// double array [luciferase#][filter#]
		double[][] pixels = new double[n][nSlices - 1];
		
		Calibration cal = imp.getCalibration();
		Analyzer analyzer = new Analyzer(imp);
		// Uses the measurement settings currently chosen in ImageJ; only the mean is read from the
		// statistics.
		int measurements = Analyzer.getMeasurements(); 

		
		// deal with Selections and put them into an array
		// set up variables for the loop
		Object[] names = new Object[n];
		Enumeration e = regions.keys();
		int count = 0;
		
		
		// Copies the keys into names; more than 100 regions make it report an error and return
		// null.
		while (e.hasMoreElements()) 
		{

				names[count] = e.nextElement();
				count = count + 1;

				// to avoid any infinite loops
				if (count > 100) 
				{
					error ("infinite loop in while statement");
					return null ;
				}			
		}	
		// Rows follow the number in each name, so slice LuciferaseN of the result holds region
		// LuciferaseN. A shorter name sorts first, which puts Luciferase9 before Luciferase10.
		Arrays.sort(names, Comparator.comparing((Object key) -> key.toString().length()).thenComparing(Object::toString));
		
		// Calculate the mean pixel value inside the ROI from slices 2-nslices
		for (int l = 0; l < n; l++)
		{
			for (int j = 2; j <= nSlices; j++) 
			{
				ImageProcessor ip = stack.getProcessor(j);
				
				// Also moves the image's current slice, so the image is left on the last slice
				// afterward.
				imp.setSlice(j);
				// The ROI is set on this slice's processor, so the statistics cover only the
				// region's pixels.
				ip.setRoi((Roi) regions.get(names[l]));
				ImageStatistics statspixels = ImageStatistics.getStatistics(ip, measurements, cal);	
				// Slice 1 is left out, so column j-2 holds slice j.
				pixels[l][j-2] = statspixels.mean;
				
				
			}
			
			
		}			

		
		// Example: 4 slices and regions Luciferase1 and Luciferase2 give a 3 by 2 matrix whose
		// entry (1, 0) is the mean of Luciferase1 on slice 3.
		return new Matrix(pixels).transpose();
		
	}

	
	// calculate the residuals
	ImagePlus calculateresiduals(ImagePlus srcImp, ImagePlus decon)
	{
		// Adds every slice of decon into its slice 1, then subtracts that sum from a float copy of
		// the source's slice 1. decon is changed, which is why callers pass a duplicate. Example:
		// a source pixel of 100 with luciferase values 60 and 30 gives a residual of 10.
		int nSlices = decon.getStackSize();
		
		
		ImagePlus residualsImage = new ImagePlus ("Residuals image open-predicted open", srcImp.getStack().getProcessor(1).duplicate().convertToFloat());
		
		
		for (int i = 1; i < nSlices; i++ ) 
		{
			decon.getStack().getProcessor(1).copyBits(decon.getStack().getProcessor(i+1),0,0,Blitter.ADD);
			
		}
	
		residualsImage.getProcessor().copyBits(decon.getStack().getProcessor(1), 0, 0, Blitter.SUBTRACT);
		
		return residualsImage;
	}
	
	/**
	 * Clears the static instance so that the next run of the plugin opens a fresh window.
	 */
	public void close()
	{
		super.close();
		instance = null;
	}

	// calculates the covariance of the matrix returning a square symetric matrix with the
	// X axis having the same length as the number of rows on the original matrix
	Matrix covarianceofmatrix(Matrix matrixin)
	{
			
		
		
		// Entry (i, j) is the sum over columns of x_ik times x_jk, minus the product of row i's
		// sum and row j's sum. Example: rows [1, 2] and [3, 4] give 11 minus 3 times 7, which is
		// -10.
		int rows = matrixin.getRowDimension();
		int columns = matrixin.getColumnDimension(); 
		
		
		Matrix temporarymatrix = matrixin.times(matrixin.transpose());
		double[] means = new double[rows];
		
	
		
		Matrix notmean = new Matrix(rows,rows);
		
		for (int i = 0 ; i< rows ; i++)
		{
			means[i] = 0;
			for (int j = 0; j < columns; j++)
			{
				means[i] = means[i]+ matrixin.get(i,j);
				
			}
		}
		
		for (int i=0; i < rows ; i++)
		{
			for (int j = 0; j < rows; j++)
			{
				notmean.set(i,j,means[i]*means[j]);
			}
		}
	
		
		
		
		return temporarymatrix.minus(notmean);
	}

	
	
	boolean delete(boolean replace) 
	{
		int count = list.getItemCount();
		if (count== 0)
			return error("The list is empty.");
		int index[] = list.getSelectedIndexes();
		// With nothing selected, or a replace of more than one item, the whole list becomes the
		// target after confirmation; during a macro no dialog is shown and every item is deleted.
		if (index.length==0 || (replace && count>1)) 
		{
			String msg = "Delete all items on the list?";
			if (replace)
				msg = "Replace items on the list?";
			canceled = false;
			// Yes continues, No returns false without deleting, and Cancel also sets canceled.
			if (!(IJ.macroRunning()||macro)) 
			{
				YesNoCancelDialog d = new YesNoCancelDialog(this, "ROI Manager", msg);
				if (d.cancelPressed()) {
					canceled = true;
					return false;
				} else if (!d.yesPressed())
					return false;
			}
			index = getAllIndexes();
		}
		// Walks from the end, so removing item i does not shift the indexes still to be checked.
		for (int i=count-1; i>=0; i--) 
		{
			boolean delete = false;
			for (int j=0; j<index.length; j++) 
			{
				if (index[j]==i) 
				{
					delete=true;
					
				}
			}
			if (delete) 
			{
				// Removes the table entry by the item's text before removing the item, which keeps
				// list and rois in step.
				rois.remove(list.getItem(i));
				list.remove(i);
				
			}
		}
		return true;
	}

	ImagePlus duplicateStack(ImagePlus imp1,String Title)
	{
		Calibration cal = imp1.getCalibration();
		ImageStack stack = imp1.getStack();
		int nSlices = stack.getSize();
		ImageProcessor ip2;
		ImageStack stack2 = imp1.createEmptyStack();
		
		try
		{
			for (int i = 1; i<=nSlices; i++) 
			{
				ImageProcessor ip = stack.getProcessor(i);
				// Cropping after resetRoi gives a full-size copy of each slice, so changes to the
				// copy leave the source untouched.
				ip.resetRoi();
				ip2  = ip.crop();
				stack2.addSlice(stack.getSliceLabel(i), ip2);	
			}
		}

		catch(OutOfMemoryError o) 
		{
			// If memory runs out partway through the copy, the partial stack is dropped and null
			// is returned.
			stack2.trim();
			return null;	
		}
		
		ImagePlus imp2 = new ImagePlus(Title, stack2);
		imp2.setCalibration(cal);		
		return imp2;
	}
	

	/**
	 * Shows the message and aborts any running macro; returning false lets callers write return
	 * error(...).
	 */
	boolean error(String msg) 
	{
		new MessageDialog(this, "Spectral Unmixing", msg);
		IJ.showMessage(msg);
		Macro.abort();
		return false;
	}

	int[] getAllIndexes() 
	{
		int count = list.getItemCount();
		int[] indexes = new int[count];
		for (int i=0; i<count; i++)
			indexes[i] = i;
		return indexes;
	}

	ImagePlus getImage() 
	{
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp==null) 
		{
			error("There are no images open.");
			return null;
		} 
		else
			return imp;
	}

	
	public static Spectral_Unmixing getInstance() {
		return (Spectral_Unmixing)instance;
	}
	
	public List getList() 
	{
		return list;
	}
	
	public Hashtable getROIs() 
	{
		return rois;
	}
	
	int getSlice(String label) 
	{
		int slice = -1;
		// Reads a four-digit slice number from the start of labels shaped like ROI Manager names.
		// For names of the form LuciferaseN, index 4 is 'f' and index 14, when present, is a
		// digit, so the result is -1.
		if ((label.length()==14&&label.charAt(4)=='-') 
		||(label.length()>14&&label.charAt(14)=='-')) 
		{
			slice = (int)Tools.parseDouble(label.substring(0, 4), -1);
		}
		return slice;
		
	}
	
	ImageStack getStack() 
	{
		ImagePlus imp = WindowManager.getCurrentImage();
		if(imp.getStackSize()<2) {
				error("This process requires a stack of images");
				return null;
			}
		
		ImageStack stack = imp.getStack();
		
		if (stack==null) 
		{
			error("There are no images open.");
			return null;
		} 
		else
			return stack;
	}
	
	
	String getUniqueName (String name, Hashtable rois )
	{
		
		String label = name + 1;
		int num = 1;
		// The first pass rechecks name+1, so num runs one behind the label. Example: with
		// Luciferase1 and Luciferase2 taken, the labels tried are 1, 1, 2 and 3, and Luciferase3
		// is returned.
		while (rois.get(label) != null)
		{
			label = name + num;
			num = num + 1;
			
			
		}
		
		
		return label;
	}
	
	// copies each slice of the stack into one row of a matrix
	Matrix imagetomatrix(ImageStack stack)
	{
		int Height = stack.getProcessor(1).getHeight();
		int Width = stack.getProcessor(1).getWidth();
		int slices = stack.getSize();
		// Pixels go in raster order, in column y*Width+x; with Width 3, pixel (1, 2) lands in
		// column 7.
		Matrix pixels = new Matrix(slices,Height*Width); 
		int count = 0;
		
		for (int i = 1; i<=slices; i++)
		{
			count = 0;
			for (int j=0 ; j < Height ; j++)
			{
				for (int k =0 ; k < Width ; k++)
				{
					pixels.set((i-1),count,stack.getProcessor(i).getPixelValue(k,j));
					count = count + 1;
				}
			}
		}	
		return pixels;
	
	}
	
	// makes a float processor into a matrix
	Matrix imagetomatrix(ImageProcessor impp)
	{
		int Height = impp.getHeight();
		int Width = impp.getWidth();
		int count = 0;
		

		// A single row, in the same raster order as the stack version.
		Matrix pixels = new Matrix(1,Height*Width); 
	
			
			for (int j=0 ; j < Height ; j++)
			{
				for (int k =0 ; k < Width ; k++)
				{
					pixels.set(0,count,impp.getPixelValue(k,j));
					count = count + 1;
				}
			}
		
	
		return pixels;
	
	}
	
	

	public void itemStateChanged(ItemEvent e) 
	{
		if (e.getStateChange()==ItemEvent.SELECTED) 
		{
			ImagePlus imp = WindowManager.getCurrentImage();
			if (imp!=null) 
			{
				int index = 0;
				// For an AWT List, the event item is the selected index as an Integer, so parsing
				// its text gives the row; if parsing fails, row 0 is used.
				try {index = Integer.parseInt(e.getItem().toString());}
				catch (NumberFormatException ex) {index = 0;}
				if (index<0) index = 0;
				restore(index, true);
			}
		}
	}
	
	
	void iterativeunmix()
	{
		
		IJ.showProgress(0.001);
		
		ImagePlus srcImp = getImage();
		if (srcImp == null) return;
		// Follows the same spectral matrix path as unmix; the inversion and its checks happen
		// inside spectraldeconvolutioniterative.
		int filters = srcImp.getStack().getSize();
		int luciferases = rois.size();
		
		if (luciferases == 0)
		{
			error("The list is empty.");
			return;
		}
		
		if (filters < luciferases)
		{
			error("You need at least as many filtered images as luciferases");
			return;
		}	
		
		ImagePlus normspectimp = stacktofloat(srcImp,"normalized spectrum");
		
		StackProcessor stproc1 = new StackProcessor(normspectimp.getStack(), normspectimp.getProcessor());
		// Divides every float slice by source slice 1, so each region's means become ratios to
		// slice 1, and slice 1 of the copy becomes 1 wherever the source is nonzero.
		stproc1.copyBits(srcImp.getStack().getProcessor(1),0,0,Blitter.DIVIDE);
		
	
		
		
		IJ.showProgress(0.10);
		Matrix normspect = analyseroi(normspectimp,rois);
		savematrix(normspect, "spectralmatrix.txt");
	
		IJ.showProgress(.50);
		
		
		ImagePlus decon = spectraldeconvolutioniterative(normspect, srcImp);		
		if (decon == null)
			return;
		decon.show();
		IJ.showProgress(.90);
		// The residual step overwrites slice 1 of its input, so it gets a copy and the shown
		// result stays intact.
		ImagePlus decon2 = duplicateStack(decon,"copy of luciferase image");
		
		calculateresiduals(srcImp ,decon2).show();

		IJ.showProgress(1.00);
	}
	//assumed Ax = B  
	// A is the matrix for the spectra of the luciferases so each row is a filter # and each column is a new luciferase 
	// x is the matrix for the concentrations of luciferase so each row is a new luciferase, and each column is a cube of x,y,t dimensions 
	// B is the matrix of the image stack the rows corespond to the filter # and each column is a cube of x,y,t dimensions
	
	Matrix matrixinversion(Matrix A )
	{
		
		
		// Limit on the condition number, which is the ratio of the largest to the smallest
		// singular value; values 8 and 0.1 give 80 and are rejected.
		double badcondition = 40 ;
				
				
		// check to make sure the spectra are linearly seperated
		if (A.rank() < A.getColumnDimension())
		{
			error("the spectra of the luciferases are not fully orthogonal so the resulting deconvoluted images are meaningless");
			return null;
		}
		
		if (A.svd().cond() >= badcondition)
		{
			error("the spectra of the luciferases are so close that the spectral matrix is ill conditioned with a value of  "+ A.svd().cond() + "this means that the resuling images will be very sensitve to error and starting conditions and are probably not reliable");
			return null;
		}
		
		
		// Jama's inverse solves against the identity. For a square matrix this gives the exact
		// inverse. With more filter slices than regions, it gives a least-squares pseudo-inverse
		// with one row per luciferase.
		Matrix B = A.inverse();
		
		IJ.showMessage("conditional value of spectral matrix is " + A.svd().cond());
		
		return B;
	}
	
	// takes the SVD of a matrix and simplifies it so only the 
	// the eigenvectors whose singular value over the largest one is above "threshold" are given
	// all other vectors are set to 0.
	Matrix matrixreduction (Matrix A, double threshold)
	{
		int columns = A.getColumnDimension();
		int rows = A.getRowDimension();
		
		// Jama returns the singular values in decreasing order, so index 0 is the largest.
		SingularValueDecomposition s = new SingularValueDecomposition(A);
		
		int kept = 0;
		
		// Keeps singular values whose ratio to the largest is above threshold. Example: values 10,
		// 3 and 0.4 with threshold 0.05 keep the first two.
		while (kept < s.getSingularValues().length && s.getSingularValues()[kept] / s.getSingularValues()[0] > threshold)
		{
			kept = kept + 1;			
		}
	
	
		// S holds the kept columns of V as rows, U holds the kept columns of U, and W holds the
		// kept values on its diagonal. Their product is the reduced-rank approximation with A's
		// shape; keeping none gives an all-zero matrix.
		Matrix S = new Matrix(kept,columns);
		Matrix U = new Matrix(rows,kept);
		Matrix W = new Matrix(kept,kept);
		
		
		for ( int i = 0; i < kept; i++)
		{
			W.set(i,i,s.getSingularValues()[i]);
	
			
			for(int j = 0; j < columns; j++)
			{
				S.set(i, j, s.getV().get(j,i));
			}
		
			for(int j = 0; j < rows; j++)
			{
				U.set(j, i, s.getU().get(j,i));
			}
		}
		
		return U.times(W.times(S));
	}

	
	ImageProcessor matrixtoimage(Matrix p)
	{
		// Matrix rows are x and columns are y, which matches how svdofimages fills its matrices.
		// Pixels are written over a duplicate of the current image's processor, so the matrix must
		// fit that image, and the result has that image's type.
		int mHeight = p.getColumnDimension();
		int mWidth = p.getRowDimension();
		
		ImageProcessor ip = getImage().getProcessor().duplicate();
		
		
		for (int i = 0; i < mHeight ; i++)
		{			
			
			for (int j = 0; j < mWidth; j++)
			{			
				ip.putPixelValue(j,i,p.get(j,i));					
			}															
		}															
		
		return ip;
	}
	
	
	ImageStack matrixtoimage(ImageStack seq , Matrix P)
	{
		// get the dimensions to work with.
		int sHeight = seq.getProcessor(1).getHeight();
		int sWidth = seq.getProcessor(1).getWidth();
		int size = sHeight * sWidth;
		
		int sequences = seq.getSize();
		
		
		if (sequences != P.getRowDimension())
		{
			error("Image Stack is not the same size as the matrix from which you are making it");
			
		}
		
		if (size != P.getColumnDimension())
		{
			error("Image is not the same length as the matrix:"+ "column in a" + P.getColumnDimension() + " column in image" + size );
			
		}
		
		int count = 0;
		
		// Reverses imagetomatrix: row i-1 fills slice i in raster order, written into seq itself,
		// which is then returned.
		for (int i = 1; i <= sequences ; i++)
		{
			count = 0;
			for (int j = 0; j < sHeight; j++)
			{
				for (int k = 0; k < sWidth; k++)
				{
									
					seq.getProcessor(i).putPixelValue(k,j,P.get(i-1,count));
					count = count + 1;						
										
				}															
			}															
		}
		
		return seq;
	}

	
	
	ImageProcessor matrixtoimage(ImageProcessor impp, Matrix P)
	{
		// get the dimensions to work with.

		int sHeight = impp.getHeight();
		int sWidth = impp.getWidth();
		int size = sHeight * sWidth;
		int count = 0;
		
		
		
		if (size != P.getColumnDimension())
		{
			error("Image is not the same length as the matrix");
			
		}
		
		// Same as the stack version for a single processor, reading row 0 of P.
		for (int j = 0; j < sHeight; j++)
		{
			for (int k = 0; k < sWidth; k++)
			{								
				impp.putPixelValue(k,j,P.get(0,count));
				count = count + 1;										
			}															
		}																

		return impp;
	}

	
	
	
	public void processWindowEvent(WindowEvent e) 
	{
		super.processWindowEvent(e);
		if (e.getID()==WindowEvent.WINDOW_CLOSING) 
		{
			instance = null;
		}

	}

	boolean restore(int index, boolean setSlice) 
	{
		String label = list.getItem(index);
		Roi roi = (Roi)rois.get(label);		
		ImagePlus imp = getImage();
		if (imp==null || roi==null)
			return false;
		if (setSlice) 
		{
			// Jumps to a slice only when the label encodes one that is in range; otherwise
			// getSlice returns -1 and the slice stays as it is.
			int slice = getSlice(label);
			if (slice>=1&&slice<=imp.getStackSize())
				imp.setSlice(slice);
		}
		// A clone is set, so edits on the image don't alter the stored region.
		imp.setRoi((Roi)roi.clone());
		return true;
	}
	
	public boolean runCommand(String cmd) 
	{
		// Commands are matched case-insensitively; only add, delete and unmix are known, and
		// anything else returns false.
		cmd = cmd.toLowerCase();
		macro = true;
		boolean ok = true;
		if (cmd.equals("add"))
			add();
		else if (cmd.equals("delete"))
			delete(false);
		else if (cmd.equals("unmix"))
			unmix();
		else
			ok = false;
		macro = false;
		return ok;
	}

	
	
	
	void savematrix( Matrix P , String filesave )
	{
		PrintWriter pw = null;
	
		try 
		{
			// Create file 
			File out = new File(filesave);
			FileWriter fstream = new FileWriter(out);
			pw = new PrintWriter(fstream);
			// Jama prints each entry in a field 10 characters wide with 3 decimals.
			P.print(pw,10,3);
	
		} 
		catch (FileNotFoundException e) 
		{
			// Failures are only printed to the error stream; the caller continues either way.
			System.err.println("FileNotFoundException: " + e.getMessage());
		} 
		
		catch (IOException e) 
		{
			System.err.println("Caught IOException: " + e.getMessage());
		} 
		finally 
		{
			
			if (pw != null) 
	
			{
			System.out.println("Closing PrintWriter");
			// Closing the writer in finally flushes what was printed.
			pw.close();
			
			} 
			else 
			{
			
				System.out.println("PrintWriter not open");
			
			}
		}
	}

	
		ImagePlus spectraldeconvolution(Matrix P, ImagePlus srcImp)
	{
		
		
		// check to make sure the matrix and image are the same size
		if (P.getColumnDimension() != srcImp.getStackSize() - 1) 
		{
			error("the inversion matrix does not match the image stack in size");
			return null;
		}
		
		// get the dimensions to work with.
		int sHeight = srcImp.getStack().getProcessor(1).getHeight();
		int sWidth= srcImp.getStack().getProcessor(1).getWidth();
		
		
		ImageProcessor ip = srcImp.getStack().getProcessor(1).duplicate().convertToFloat();
		// Zero-filled float blank with the size of slice 1, duplicated for each output slice.
		ip.setValue(0.0);
		ip.fill();
		Matrix origpix = imagetomatrix(srcImp.getStack());		
		// Drops row 0 (slice 1), so row i holds slice i+2 and matches row i of the spectral
		// matrix.
		Matrix filteredpix = new Matrix(srcImp.getStack().getSize() - 1,sWidth*sHeight);
		for (int i = 0; i< srcImp.getStack().getSize() - 1; i++)
		{
			for ( int j = 0; j < sWidth*sHeight; j++)
			{
				filteredpix.set(i,j,origpix.get(i+1,j));
			}
		}		
	
		// Example: 4 slices and 2 regions give a 2 by 3 P and a 3 by size pixel matrix, so the
		// product is 2 by size, with one row per luciferase.
		Matrix newpixels = P.times(filteredpix);
		
		ImageStack imstack = new ImageStack(sWidth,sHeight);
		
		for (int i = 1; i <= P.getRowDimension(); i++)
		{
			// Each output slice starts as a copy of the zero-filled float blank and is filled from
			// its row of newpixels.
			imstack.addSlice("Luciferase" + i, ip.duplicate());
		}
		ImagePlus decon = new ImagePlus( "Stacks of Luciferases", matrixtoimage(imstack, newpixels));
			
		return decon;
		
	
	}
	

	ImagePlus spectraldeconvolutioniterative(Matrix A, ImagePlus srcImp)
	{		
		// get the dimensions to work with.
		int sHeight = srcImp.getStack().getProcessor(1).getHeight();
		int sWidth= srcImp.getStack().getProcessor(1).getWidth();
		int size  = sWidth * sHeight;
		// A has N filter rows and M luciferase columns; imgdata is N by size, and the estimate is
		// M by size.
		int M = A.getColumnDimension();
		int N = A.getRowDimension();
		
		Matrix Ainvmatrix = matrixinversion(A);
		if (Ainvmatrix == null)
			return null;
		
		
		ImageProcessor ip = srcImp.getStack().getProcessor(1).duplicate().convertToFloat();
		ip.setValue(0.0);
		ip.fill();
		Matrix origpix = imagetomatrix(srcImp.getStack());		
		
		
		Matrix imgdata = new Matrix(N,size);
		
		// The linear unmixing result is the starting estimate.
		Matrix initialguess = imagetomatrix(spectraldeconvolution(Ainvmatrix, srcImp).getStack());
		
		// Negative spectral entries are set to 0 in the caller's matrix; this happens after the
		// inversion, so the starting estimate used the unclamped values.
		for (int i = 0; i < N; i++)
		{
			for (int j = 0; j < M; j++)
			{
				if (A.get(i,j) < 0)
				{
					A.set(i,j,0.0);
				}
			}
		}
		
		for (int i = 0; i< N; i++)
		{
			for ( int j = 0; j < size; j++)
			{
				// Slice 1 is skipped, so row i of imgdata is slice i+2 and matches row i of A.
				// Negative pixels are cleared in origpix as well.
				if (origpix.get(i+1,j) < 0 )
				{
					origpix.set(i + 1,j,0.0);
				}
				imgdata.set(i,j,origpix.get(i+1,j));
	
			}
		}		
		
		
		
		
		
		
		// A flag marks an entry as frozen, either converged or pinned at 0; entries that start at
		// or below 0 are frozen at 0 from the outset.
		boolean[][] flag = new boolean[M][size] ;
		
		for (int i = 0; i< M; i++)
		{
			for ( int j = 0; j < size; j++)
			{
				flag[i][j] = false;
				if (initialguess.get(i,j) <= 0)
				{
					flag[i][j] = true;
					initialguess.set(i,j,0.0);
				}
				
			}
		}
		
		
		Matrix Fimage = new Matrix(M,size);
		Matrix Sguess;
		
		
		
	
		double Thigh = 0;
		double Tlow = 0;
		// Convergence needs Thigh to be within Epsilon/100 of 1, which here is 0.01.
		double Epsilon = 1 ;
		boolean complete = false;
		int iteration = 0;
		
		
		
		// Stops after a pass that finds every entry frozen, or after 10000 passes.
		while ( complete == false && iteration < 10000)
		{	
			++iteration;
			complete = true;
			
			// Sguess is the filter signal predicted from the current estimate; every entry in a
			// pass uses the Sguess computed at the start of that pass.
			Sguess = A.times(initialguess);
			

		
			
			for (int i = 0 ; i < size ; i++)
			{
				for (int j = 0; j < M; j++)
				{

					if (flag[j][i] == false)
					{
						complete = false;	
						double Aesum = 0;
						Thigh = 0;
						Tlow = 0;
	
						for (int k = 0; k < N; k++)
						{

							Aesum = Aesum + A.get(k,j);
							if (Sguess.get(k,i) <= 0)
							{
								Thigh = Thigh + 0;
							}
							else
							{
								// Thigh sums each filter's measured-to-predicted ratio, weighted
								// by the spectrum; a predicted value at or below 0 adds nothing.
								Thigh = Thigh + (A.get(k,j)*imgdata.get(k,i))/Sguess.get(k,i) ;
							}							
						}					

						// The new value is the old value times Thigh squared, divided by the
						// square of the spectrum's column sum. Example: old value 10, Thigh 1.1
						// and column sum 1 give 12.1.
						Tlow = (initialguess.get(j,i)*Thigh*Thigh)/Aesum/Aesum;
						

						

						if (Math.abs(1 - Thigh) < Epsilon/100)
						{
							flag[j][i] = true;
						}
						// Any updated value below 1 is set to 0 and frozen, so estimates never go
						// negative.
						if (Tlow < 1)
						{
							Tlow = 0;
							flag[j][i] = true;
						}

						initialguess.set(j,i,Tlow);
					}		
				}	
			}
		}		
				
	

		
		
		
		for (int i = 0; i< M; i++)
		{
			for ( int j = 0; j < size; j++)
			{
				// Fimage is 1 where an entry was frozen and 0 where it was still changing when the
				// loop stopped; it is shown as the Convergence stack.
				if (flag[i][j] == true)
				{
					Fimage.set(i,j,1);
				}
				else
					Fimage.set(i,j,0);
			}
		}
		
		IJ.showMessage("number of iterations " + iteration );
		
		ImageStack imstack = new ImageStack(sWidth,sHeight);
		
		ImageStack imagestack = new ImageStack(sWidth, sHeight);
		
		for (int i = 1; i <= M; i++)
		{
			imstack.addSlice("Luciferase" + i, ip.duplicate());
			imagestack.addSlice("Luciferase" + i, ip.duplicate());
		}
		ImagePlus decon = new ImagePlus( "Stacks of Luciferases", matrixtoimage(imstack, initialguess));
		ImagePlus Convergence = new ImagePlus( "Convergence of Luciferases", matrixtoimage(imagestack, Fimage));
		
		decon.show();
		Convergence.show();
		
		return decon;
		
	
	}		
	
	ImagePlus stacktofloat(ImagePlus imp1, String ImageName)
	{
		Calibration cal = imp1.getCalibration();
		ImageStack stack = imp1.getStack();
		int nSlices = stack.getSize();
		ImageProcessor ip2;
		ImageStack stack2 = imp1.createEmptyStack();
		
		try
		{
			for (int i = 1; i<=nSlices; i++) 
			{
				// Each slice is converted to float and cropped after resetRoi to give a full-size
				// copy; labels and calibration are kept, and null is returned if memory runs out.
				ImageProcessor ip = stack.getProcessor(i).convertToFloat();
				ip.resetRoi();
				ip2  = ip.crop();
				stack2.addSlice(stack.getSliceLabel(i), ip2);	
			}
		}

		catch(OutOfMemoryError o) 
		{
			stack2.trim();
			return null;	
		}
		
		ImagePlus imp2 = new ImagePlus(ImageName, stack2);
		imp2.setCalibration(cal);		
		return imp2;
	}	
	
	void svdofimages()
	{
		
	
		ImagePlus imp = getImage();
		if (imp == null) return;
		int Mheight = imp.getHeight();
		int Mwidth = imp.getWidth();
		int images = imp.getStackSize();
		
		Matrix Images[] = new Matrix[images];
		
		Matrix matrixorig = new Matrix(Mwidth,Mheight);
		
		ImageStack filteredimagescopy = new ImageStack(Mwidth,Mheight);
		
		GenericDialog gd2 = new GenericDialog("Specify the number of eigenvectors to use");
		gd2.addSlider("Percent variance to include ", 1, 100, 95);
		gd2.showDialog();		
		// The slider percent becomes the ratio cutoff for matrixreduction: 95 gives 0.05, which
		// keeps singular values above 5 percent of the largest.
		double threshold = 1 - gd2.getNextNumber()/100;
		
	
		if (gd2.wasCanceled())
		{
			return;
		}		
		
		
		for (int k = 0; k < images; k++)
		{
			Images[k] = matrixorig.copy();
			for ( int l = 0; l < Mheight; l++)
			{
				for ( int m = 0; m < Mwidth; m++)
				{
					// Each slice becomes a Width by Height matrix with x as the row, the layout
					// that matrixtoimage reads back.
					Images[k].set(m,l,imp.getStack().getProcessor(k+1).getPixelValue(m,l));
					
				}
			}  
		}
		
		IJ.showMessage("entering SVD portion please be patient");
		
		IJ.showProgress(0.001);
		
		for (int i = 0 ; i < images; i++)
		{			
			// Each slice is reduced on its own, not together with the rest of the stack.
			filteredimagescopy.addSlice("Filter "+(i+1) , matrixtoimage(matrixreduction(Images[i],threshold)));
			IJ.showProgress((double)(i+1)/images);
		}
		IJ.showMessage("exiting SVD successfully");

		ImagePlus imp2 = new ImagePlus("simplified image", filteredimagescopy);
		
		imp2.show();
	
	}
	
	void unmix()
	{
		
		IJ.showProgress(0.001);
		
		ImagePlus srcImp = getImage();
		if (srcImp == null) return;
		// Counts all slices here, while the spectral matrix uses slices 2 onward; if there are
		// fewer of those than regions, the rank check in matrixinversion rejects the matrix.
		int filters = srcImp.getStack().getSize();
		int luciferases = rois.size();
		
		if (luciferases == 0)
		{
			error("The list is empty.");
			return;
		}
		
		if (filters < luciferases)
		{
			error("You need at least as many filtered images as luciferases");
			return;
		}	
		
		ImagePlus normspectimp = stacktofloat(srcImp,"normalized spectrum");
		
		StackProcessor stproc1 = new StackProcessor(normspectimp.getStack(), normspectimp.getProcessor());
		stproc1.copyBits(srcImp.getStack().getProcessor(1),0,0,Blitter.DIVIDE);
		
	
		
		
		IJ.showProgress(0.10);
		Matrix normspect = analyseroi(normspectimp,rois);
		savematrix(normspect, "spectralmatrix.txt");
	
		IJ.showProgress(.30);
		// Null means the rank or condition check failed and a message was already shown.
		Matrix normspectinv = matrixinversion(normspect);
	
		
		if (normspectinv == null)
		{			
			return;
		}
		else
		{		
			savematrix(normspectinv, "spectralinversionmatrix.txt");
		}
	
		IJ.showProgress(.50);
		
		ImagePlus decon = spectraldeconvolution(normspectinv, srcImp);		
		decon.show();
		IJ.showProgress(.90);
		// As in iterativeunmix, the residual step gets a copy because it overwrites slice 1.
		ImagePlus decon2 = duplicateStack(decon,"copy of luciferase image");
		
		calculateresiduals(srcImp ,decon2).show();

		IJ.showProgress(1.00);
	}


}

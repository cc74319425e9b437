/*
 * Main window that also serves as the scan scheduler. Folders wait in a queue that both the Swing
 * thread and the worker touch, so the queue is reached only through synchronized methods.
 * onNextRefresh hands the head folder to the worker only when the worker is idle.
 * onRefreshComplete runs on the worker thread, repaints when the finished folder lies under the
 * displayed one, and posts the next step back to the Swing thread. When the queue empties, every
 * drive is queued again, so scanning repeats without end.
 */
package net.weltetec.SpaceWatch.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.weltetec.SpaceWatch.data.JFileSystemObject;
import net.weltetec.SpaceWatch.framework.WorkerThread;
import net.weltetec.SpaceWatch.interfaces.IScheduler;

public class JAppFrame extends JFrame implements IScheduler {

	private static final long serialVersionUID = 1L;
	
	private static JAppFrame m_instance = null;
	
	private JBreakdownView m_breakdownView;
	
	private JLabel m_currentDetailsLabel;
	private JLabel m_statusLabel;
	
	/**
	 * Scan queue; its head goes to the worker next.
	 */
	private Vector<JFileSystemObject> m_foldersToRefresh = new Vector<JFileSystemObject>();
	private Timer m_refreshTimer;
	
	private boolean m_intenseMode = true; // if true, refreshes are chained through invokeLater instead of a timer
	
	/**
	 * This frame is the worker's scheduler, so folders found while scanning land in this frame's
	 * queue.
	 */
	private WorkerThread m_workerThread = new WorkerThread(this);
	
	/**
	 * The worker is started before the drive list is read. Reading the machine node only lists
	 * roots, so each drive is queued here once for the first pass.
	 */
	private JAppFrame(String caption) {
		super(caption);
		
		m_workerThread.start();
		
		JFileSystemObject.thisMachine().refreshContents(this);
		m_foldersToRefresh.addAll(JFileSystemObject.thisMachine().childObjects);

		buildUI();
		
		setBackground(Color.WHITE);
		
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Ends the worker's polling loop; EXIT_ON_CLOSE then ends the process.
				m_workerThread.terminate = true;
			}
		});
		setBounds(new Rectangle(100, 100, 800, 600));
		setVisible(true);
		
		// Starts the cycle once; after that the next step is posted while the worker is busy,
		// after an empty queue, or from onRefreshComplete.
		if (m_intenseMode) {
			//super simple event loop instead of timer
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onNextRefresh();
					
				}
			});
		}
		else {
			
			// Timer mode calls onNextRefresh once a second on the timer's own thread.
			m_refreshTimer = new Timer();
			m_refreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onNextRefresh();
				}
			}, 1000, 1000);
			
		}
	}

	public static void create(String caption) {
		if (m_instance == null) {
			m_instance = new JAppFrame(caption);
		}
	}
	
	public static JAppFrame instance() {
		return m_instance;
	}

	private void buildUI() {
		setLayout(new BorderLayout());
		
		setBackground(Color.WHITE);
		getContentPane().setBackground(Color.WHITE);
		
		m_currentDetailsLabel = new JLabel(" ", SwingConstants.CENTER);
		m_currentDetailsLabel.setBackground(Color.WHITE);
		getContentPane().add(m_currentDetailsLabel, BorderLayout.NORTH);
		
		m_breakdownView = new JBreakdownView();
		m_breakdownView.setBackground(Color.WHITE);
		getContentPane().add(m_breakdownView, BorderLayout.CENTER);
		
		m_statusLabel = new JLabel(" ");
		m_statusLabel.setBackground(Color.WHITE);
		getContentPane().add(m_statusLabel, BorderLayout.SOUTH);
	}

	/**
	 * Queues the chosen folder at the front, so the folder being viewed is scanned next.
	 */
	public void setFolderToDisplay(JFileSystemObject folder) {
		
		String fullPath = " ";
		if (folder != null && folder.nativeFileOrFolder != null) {
			fullPath = folder.nativeFileOrFolder.getAbsolutePath();
		}
		else if (folder != null && folder.isThisMachine) {
			fullPath = "This Device";
		}
		
		m_currentDetailsLabel.setText(folder==null? "": "Breakdown of " + fullPath + " (click boxed labels to dig deeper, right click for the last 1%)");
		
		m_breakdownView.setFolderToDisplay(folder);
		
		if (folder != null) {
			scheduleForRefresh(folder, 0);
		}
	}

	@Override
	public void scheduleForRefresh(JFileSystemObject folder) {
		addFolderToRefresh(folder);
	}
	
	@Override
	public void scheduleForRefresh(JFileSystemObject folder, int insertIndex) {
		insertFolderToRefresh(folder, insertIndex);
	}

	public synchronized void addFolderToRefresh(JFileSystemObject folder) {
		if (folder == null) {
			return;
		}
		m_foldersToRefresh.add(folder);
	}

	/**
	 * An index below 1 puts the folder at the front, and one at or past the end appends it; for
	 * example, with three queued folders, index 5 appends.
	 */
	public synchronized void insertFolderToRefresh(JFileSystemObject folder, int insertIndex) {
		if (folder == null) {
			return;
		}
		if (insertIndex < 1) {
			m_foldersToRefresh.insertElementAt(folder, 0);
		}
		else if (insertIndex >= m_foldersToRefresh.size()) {
			m_foldersToRefresh.add(folder);
		}
		else {
			m_foldersToRefresh.insertElementAt(folder, insertIndex);
		}
	}
	
	/**
	 * Takes from the front, so inserted folders are scanned before appended ones.
	 */
	public synchronized JFileSystemObject getNextFolderToRefresh() {
		if (m_foldersToRefresh.isEmpty()) {
			return null;
		}
		else {
			return m_foldersToRefresh.remove(0);
		}
	}

	private void onNextRefresh() {
		//don't schedule anything for refresh until the refresh thread is idle
		if (m_workerThread.isBusy) {
			if (m_intenseMode) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onNextRefresh();
					}
				});
			}
			return;
		}
		
		// called by the timer or, in intense mode, again after every refresh - an endless loop
		m_statusLabel.setText(" ");
		JFileSystemObject nextFolder = getNextFolderToRefresh();
		if (nextFolder == null) {
			JFileSystemObject.thisMachine().isFirstPass = false; // the first pass is done
			for (JFileSystemObject folder: JFileSystemObject.thisMachine().childObjects) {
				// queue every drive again so scanning continues at all nesting levels
				addFolderToRefresh(folder);
			}
			if (m_intenseMode) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						onNextRefresh();
					}
				});
			}
		}
		else {
			String fullPath = " ";
			if (nextFolder != null && nextFolder.nativeFileOrFolder != null) {
				fullPath = nextFolder.nativeFileOrFolder.getAbsolutePath();
			}
			else if (nextFolder != null && nextFolder.isThisMachine) {
				fullPath = "This Device";
			}
			m_statusLabel.setText("Refreshing " + fullPath);
			// The worker polls this field; after the scan it clears it and calls
			// onRefreshComplete.
			m_workerThread.setFolderToRefresh(nextFolder);
		}
	}
	
	@Override
	public void onRefreshComplete(JFileSystemObject folder) {
		// Only a change inside the displayed subtree needs a repaint.
		if (m_breakdownView.getFolderToDisplay() != null && m_breakdownView.getFolderToDisplay().isAncestorOf(folder)) {
			m_breakdownView.repaint();
		}
		// This post keeps intense mode going after each folder handed to the worker.
		if (m_intenseMode) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onNextRefresh();
				}
			});
		}
	}
}

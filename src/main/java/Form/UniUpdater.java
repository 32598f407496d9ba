/*
 * Shows an undecorated window with a progress bar while an update is fetched and applied, then
 * restarts the target program and exits. The constructor stores the program name and settings file
 * in static fields, builds the components, reads the remote XML through Base, sizes and centers
 * the window, creates a day-stamped update folder and calls performUpdate. performUpdate works on
 * a new thread. It registers a listener that turns each DownloadEvent into progress-bar and label
 * changes, then calls Base.getFiles and Base.copyFiles. In a finally block it relaunches the
 * program and ends the JVM, whether or not the update succeeded.
 */
package Form;

import events.DownloadEvent;
import events.IDownloadListener;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import main.Base;

public class UniUpdater extends javax.swing.JFrame {

    /**
     * Static, so every instance shares it; initComponents reads it to pick the icon, and the
     * relaunch command reads it to find the program.
     */
    private static String programName = null;
    private static String settingsFile = "";
    private int currentVersion = 0;
    private int latestVersion = 0;
    /**
     * Creates new form UniUpdate
     */
    public UniUpdater(Frame parent, String progName, String remotePath, String localPath, String[] proxySettings, String settingsxml,  int currentVer, int latestVer) throws Exception {
        setTitle(progName);
        // This must be set before initComponents runs, because the icon path is built from
        // programName and a null here would throw there.
        programName = progName;
        currentVersion = currentVer;
        latestVersion = latestVer;
        settingsFile = settingsxml;
        initComponents();
        Base.readXML(remotePath, proxySettings);
        // Replaces the label text set in initComponents with the version that Base reports after
        // reading the remote XML.
        programText.setText("<html>Updating To...<br></br>" + progName + " " + Base.getLatestVersion() + "</html>");
        this.pack();
        // This runs after pack so that center works from the window's final width and height.
        this.center();
        // The folder sits under localPath and is named update_ plus the eight-digit day stamp from
        // getDateTime, so runs on the same day get the same name; hence the exists check.
        File updatePath = new File(localPath + System.getProperty("file.separator") + "update_" + this.getDateTime() + System.getProperty("file.separator"));
        if (updatePath.exists()) {
            updatePath.delete();
        }
        updatePath.mkdirs();
        // The path is passed with a trailing separator so that file names can be appended to it
        // directly.
        this.performUpdate(localPath, remotePath, proxySettings, updatePath.getPath() + System.getProperty("file.separator"));
    }

    private void updateProgress(int prog, String progString){
        progressBar.setValue(prog);
        progressLabel.setText(progString);
        this.progressLabel.invalidate();
        progressBar.invalidate();
    }

    /**
     * The window is centered on the point given by the local graphics environment. For example,
     * with a center of (960, 540), a 383 by 285 window gets x = 960 - 191 = 769 and y = 540 - 142
     * = 398, using integer division.
     */
    private void center(){
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        Point center = ge.getCenterPoint();
        int x = center.x - getWidth() / 2;
        int y = center.y - getHeight() / 2;
        setLocation(x, y);
        this.validate();
    }

    /**
     * Only the date is formatted, with no time part, so the result changes once a day.
     */
    private String getDateTime(){
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        programIcon = new javax.swing.JLabel();
        programText = new javax.swing.JLabel();
        progressLabel = new javax.swing.JLabel();
        picUnibase = new javax.swing.JLabel();
        picBackground = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // With no title bar, the window has no close button of its own; the update thread ends the
        // process when it finishes.
        setUndecorated(true);
        setIconImage(null);

        mainPanel.setBackground(new java.awt.Color(0, 0, 0));
        // With a null layout, each child is placed by the setBounds call that follows it. Swing
        // paints components in the reverse of the order they were added, so the first ones added
        // appear on top.
        mainPanel.setLayout(null);

        progressBar.setOpaque(true);
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 21);
        mainPanel.add(programIcon);
        programIcon.setBounds(20, 20, 150, 140);
        // If /images/<name>.png is not on the classpath, getResource returns null and the
        // ImageIcon constructor fails, which aborts the whole constructor.
        programIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/" + programName.toLowerCase() + ".png"))); // NOI18N

        // Style 3 is Font.BOLD | Font.ITALIC.
        programText.setFont(new java.awt.Font("Arial", 3, 18)); // NOI18N
        programText.setForeground(new java.awt.Color(0, 0, 0));
        programText.setText("<html>Updating to...<br>Unijack v1.2</html>");
        mainPanel.add(programText);
        programText.setBounds(190, 20, 160, 140);

        progressLabel.setForeground(new java.awt.Color(0, 0, 0));
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picUnibase.setBackground(new java.awt.Color(0, 0, 0));
        picUnibase.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/unibase.png"))); // NOI18N
        picUnibase.setFocusable(false);
        mainPanel.add(picUnibase);
        picUnibase.setBounds(80, 70, 310, 220);

        // Added last, so it is painted beneath every other component; the bounds start at x = -3
        // so that it overlaps the panel's left edge.
        picBackground.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/blueBackround.jpg"))); // NOI18N
        mainPanel.add(picBackground);
        picBackground.setBounds(-3, 0, 390, 290);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>                        

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        String[] array = null;
        if(array != null){
            array = args[3].split("~");
        }

    }

    private void performUpdate(String localPath, String remotePath, String[] proxySettings, String updatePath){
        // The update work runs off the calling thread so the constructor can return while the
        // window is shown.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {

                    // The listener is registered before the transfer starts, so any events Base
                    // fires during it reach this window.
                    Base.addDownloadEventListener(new IDownloadListener(){
                        public void downloadEventOccured(DownloadEvent e){
                            int type = e.getType();
                                    if (type == DownloadEvent.START) {
                                        progressLabel.setText("Downloading - " + e.getFileName());
                                progressLabel.invalidate();
                                    }
                                    else if (type == DownloadEvent.RUNNING) {
                                        double dprogress = e.getAlreadyDownloaded();
                                        // Converts the bytes received into a percentage; for
                                        // example, 512 of 2048 bytes gives 25.0, which is then
                                        // cast to 25.
                                        double newprogress = (dprogress / e.getTotalSize()) * 100;
                                        progressBar.setValue((int) newprogress);
                                        progressBar.invalidate();
                                    }
                                    else if (type == DownloadEvent.END) {
                                        progressBar.setValue(100);
                                 // Appends " Complete" to whatever START last put in the label,
                                 // giving "Downloading - name Complete".
                                 progressLabel.setText(progressLabel.getText() + " Complete");
                                 progressLabel.invalidate();
                                 progressBar.invalidate();
                                    }
                         }
                    });
                    
                    Base.getFiles(remotePath, updatePath, proxySettings);

                    updateProgress(0, "Installing Updates...");
                    updateProgress(0, "Creating Directory...");
                    
                    //create our backup paths
                    String backupPath = localPath + "Backup" + 
                                         System.getProperty("file.separator");
                    File backupDir = new File(backupPath);
                    if(!backupDir.exists()) backupDir.mkdirs();

                    //update files
                    Base.copyFiles(updatePath, localPath);
                    
                    updateProgress(100, "Update Complete.");
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
                finally{
                    try {
                        if(System.getProperty("os.name").toLowerCase().startsWith("windows")){
                            // The relative jar name is resolved against the process's working
                            // directory.
                            Runtime.getRuntime().exec("java -jar "+programName+".jar "+ settingsFile);
                        }
                        else{
                            // On any operating system other than Windows, a start script under a
                            // fixed /usr/local install directory is run, with the settings file as
                            // its argument.
                            String cmd = "/usr/local/UnibaseSolutions/" + programName + "/start "+ settingsFile;
                            Runtime.getRuntime().exec(cmd);
                        }
                    } catch (Exception e) {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                    // Reached after any relaunch attempt, so the updater always exits with status
                    // 0.
                    System.exit(0);
                }
            }
        });
        thread.start();
    }

    // Variables declaration - do not modify                     
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel picBackground;
    private javax.swing.JLabel picUnibase;
    private javax.swing.JLabel programIcon;
    private javax.swing.JLabel programText;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;
    // End of variables declaration                   
}

/*
 * Shows a message in a read-only, scrolling text area inside a modal dialog with an OK button.
 * Because the dialog is modal, the caller's setVisible(true) returns only after OK or the close
 * button has disposed it.
 */
package zendetro.wavcsvwav;

import java.awt.event.ActionEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Modal dialog that shows an error message, with a stack trace when there is one, and closes on
 * OK. It is centred on its owner's location, which Util sets to the centre of the main window.
 */
public class ErrorMessageDialog extends JDialog {

    /**
     * Creates new form ErrorMessageDialog
     */
    public ErrorMessageDialog(java.awt.Frame parent, String mes) {
        super(parent, true);
        // initComponents ends with pack(), which gives the width and height that setLocation reads
        // below. setLocation must stay after it, or both values are 0 and the offset is lost.
        initComponents();
        jTextArea1.setText(mes);
        // Puts the caret at the start, so a long stack trace opens scrolled to its first line
        // rather than its last.
        jTextArea1.setCaretPosition(0);
        // parent must not be null, since its position is read. Example: an owner at (300, 200) and
        // a 500 × 300 dialog give (50, 50). An owner at (100, 100) gives (-150, -150), which
        // Math.max clamps to (0, 0) so the title bar stays on screen.
        setLocation(Math.max(0, parent.getX() - getWidth() / 2), Math.max(0, parent.getY() - getHeight() / 2));
    }

    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jButton1 = new JButton();

        // Closing by the title bar disposes the dialog, which ends the modal wait just as OK does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Error");

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(60);
        jTextArea1.setRows(12);
        jScrollPane1.setViewportView(jTextArea1);

        jButton1.setText("OK");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
                .addComponent(jButton1))
                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton1)
                .addContainerGap())
        );

        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // Hiding the dialog ends the modal wait in the caller, and dispose then releases the
        // native window.
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify
    private JButton jButton1;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    // End of variables declaration
}

/*
 * Renders the stimulus tree. A node at depth 3 is a file and is drawn in red when its path is not
 * readable. A node at depth 2 is a stimulus: its FileData name is rewritten on every paint from
 * the kinds of readable files beneath it, and it is drawn in red only when it has files but none
 * of them is readable. Nodes at other depths keep the default rendering.
 */
package prg;

import java.awt.Color;
import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer that marks missing files in red and names
 * stimulus nodes by the kind of files they contain.
 */
class MyTreeCellRenderer extends DefaultTreeCellRenderer {

                @Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                   boolean exp, boolean leaf, int row, boolean hasFocus) {
	
                        // The super call resets text, icon and colours for this row, so the red
                        // foreground set afterwards is not carried over to the next row painted.
                        super.getTreeCellRendererComponent(tree, value, sel, exp, leaf, row,
			   hasFocus);	
			
                        // The cast assumes every node's user object is a FileData.
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			FileData sData = (FileData) node.getUserObject();
			
                        // File node
			if(node.getLevel() == 3) 
			{
                            // Does file still exists 
                            if(!Files.isReadable(Paths.get(sData.getPath())))
				setForeground(Color.RED);
			}
                        // Valid or empty stimuli, change name if needed
			else 
			if(node.getLevel() == 2) 
			{
                           // Set when any child file is unreadable, but it decides the name only
                           // when no child is readable.
                           boolean invalid = false;
                           // Tree child
		           int fileCnt = node.getChildCount();
                           int video = 0, audio = 0;
                           for (int k=0; k<fileCnt; k++){
		                DefaultMutableTreeNode file = (DefaultMutableTreeNode) node.getChildAt(k);
                                FileData fData = (FileData) file.getUserObject();
				String path = fData.getPath();
                                // An unreadable file counts in neither total, and any readable
                                // file that is not audio is counted as video.
                                if(!Files.isReadable(Paths.get(path))) invalid = true;
                                else 
                                if(Common.isAudio(path)) audio++; else video++;
			   }
                           // Example: two readable video files and one readable audio file give
                           // "AV stimulus 3". One video file plus one unreadable file gives
                           // "Visual stimulus 1", not drawn in red.
                           int tot = video + audio;
			   if((video > 0) && (audio == 0)) {
                                sData.setName("Visual stimulus " + tot); 
                           }
			  else if((video == 0) && (audio > 0)) { 
                                sData.setName("Auditory stimulus " + tot); 
                          }
			  else if((video > 0) && (audio > 0)){ 
                               sData.setName("AV stimulus " + tot); 
                          }
                          else if(invalid) {
                               sData.setName("Invalid stimulus"); 
                               setForeground(Color.red);
                          }
			  else { 
                              // Reached only when the node has no children.
                              sData.setName("Empty stimulus"); 
                          }
                          // The super call set the text before the name above changed.
                          setText(sData.getName());
			}
			return this;
		}
         }

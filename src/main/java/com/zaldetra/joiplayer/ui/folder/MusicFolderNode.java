/*
 * Renders one folder row of a tree view and keeps checkbox selection consistent across the tree.
 * Checking or unchecking a row pushes the same state down to every child. A background task then
 * checks whether all siblings are selected and sets the parent to match on the UI thread, and that
 * parent repeats the same check upward. The canChange flag, set by setChecked just before a change
 * fires the listener, stops that upward update from being pushed back down onto the siblings.
 */
package com.zaldetra.joiplayer.ui.folder;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.util.DisplayUtils;

public class MusicFolderNode extends TreeNode.BaseNodeViewHolder<MusicFolderNode.FolderNodeValue>{
    private int arrowDownRes;
    private int arrowRightRes;
    private ImageView arrowIcon;
    private ImageView folderIcon;
    private TextView pathText;
    /**
     * Indent per tree level in pixels: 16 dp converted for the display density.
     */
    private int indentWidth;
    private boolean night;
    private Activity activity;
    private ContextThemeWrapper themeWrapper;
    private CheckBox checkBox;
    /**
     * When false, the next checkbox change on this row updates only this row and its parents, not
     * its children. It is reset to true at the end of each background parent check.
     */
    private boolean canChange = true;

    public MusicFolderNode(Activity activity,boolean night) {
        super(activity);
        this.activity = activity;
        themeWrapper = new ContextThemeWrapper(context,night ? R.style.AppTheme_Night : R.style.AppTheme);
        indentWidth = DisplayUtils.dpToPx(context, 16.0F);
        this.night = night;
        if(night){
            arrowDownRes = R.drawable.ic_arrow_dropdown_white;
            arrowRightRes = R.drawable.ic_arrow_dropright_white;
        }else {
            arrowDownRes = R.drawable.ic_arrow_dropdown_black;
            arrowRightRes = R.drawable.ic_arrow_dropright_black;
        }
    }

    @Override
    public View    createNodeView(final TreeNode node, FolderNodeValue data) {
        View view = LayoutInflater.from(themeWrapper)
                .inflate(R.layout.item_music_folder, null, false);

        (view.findViewById(R.id.v_depth)).getLayoutParams().width = indentWidth*node.getLevel();
        arrowIcon = (ImageView) view.findViewById(R.id.iv_arrow_icon);
        if(data.hasSubFolders) {
            arrowIcon.setVisibility(View.VISIBLE);
            arrowIcon.setImageResource(node.isExpanded()? arrowDownRes:arrowRightRes);
        }else {
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        folderIcon = (ImageView) view.findViewById(R.id.iv_folder_icon);
        folderIcon.setImageResource(night ? R.drawable.ic_folder_white_48dp : R.drawable.ic_folder_black_48dp);
        pathText = (TextView) view.findViewById(R.id.tv_folder_path);
        pathText.setText(data.path);
        checkBox = view.findViewById(R.id.checkbox_music_folder);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                node.setSelected(isChecked);
                Log.d("node","can change:"+canChange);
                if(canChange) {
                    for (TreeNode child : node.getChildren()) {
                        // Setting the child's flag matters when its view does not exist yet:
                        // setChecked then does nothing, and createNodeView later restores the box
                        // from this flag. Passing true lets the change keep spreading to
                        // grandchildren.
                        child.setSelected(isChecked);
                        ((MusicFolderNode) child.getViewHolder()).setChecked(isChecked, true);
                    }
                }
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        final TreeNode parent = node.getParent();
                        // The upward pass stops at the first parent whose view holder is not a
                        // MusicFolderNode.
                        if(parent.getViewHolder() instanceof MusicFolderNode){
                            // The parent is checked only if all of its children are checked
                            boolean checked = true;
                            for(TreeNode brother:parent.getChildren()){
                                if(!brother.isSelected()){
                                    checked = false;
                                    break;
                                }
                            }
                            final boolean parentChecked = checked;
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // This runs on the UI thread because it touches the parent's
                                    // checkbox. Passing false lets the parent's own listener climb
                                    // further up without overwriting its children. Example: with A
                                    // and B checked under P, unchecking A finds A unselected, so P
                                    // is unchecked while B stays checked.
                                    node.getParent().setSelected(parentChecked);
                                    ((MusicFolderNode)parent.getViewHolder()).setChecked(parentChecked, false);
                                }
                            });
                        }
                        // Reset after the parent check is posted, so later taps on this row spread
                        // to its children again.
                        canChange = true;
                    }
                });
            }
        });
        // A new CheckBox starts unchecked, so for a selected node this fires the listener above,
        // reapplying the state to the children and re-running the parent check.
        checkBox.setChecked(node.isSelected());
        node.isLastChild();
        return view;
    }

    /**
     * canChange is set only when the box will actually toggle, because an unchanged setChecked
     * fires no listener and would leave the flag unreset. A null checkBox means the row's view is
     * not built yet, and the call is ignored.
     */
    public void setChecked(boolean checked, boolean canChangeThis) {
        if(checkBox != null) {
            if (checked != checkBox.isChecked()) {
                canChange = canChangeThis;
            }
            checkBox.setChecked(checked);
        }
    }

    @Override
    public void toggleSelectionMode(boolean isEdit){
        // checkBox is only assigned when createNodeView(...) builds the view, so this must not run before that.
        checkBox.setVisibility(isEdit ? View.VISIBLE : View.GONE);
        checkBox.setChecked(mNode.isSelected());
    }

    public static class FolderNodeValue {
        public String name;
        public String path;
        public boolean hasSubFolders;

        public FolderNodeValue(String name,String path,boolean hasSubFolders) {
            this.name = name;
            this.path = path;
            this.hasSubFolders = hasSubFolders;
        }
    }
}

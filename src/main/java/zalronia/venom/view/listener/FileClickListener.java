/*
 * Single callback that receives the path string of a clicked file entry.
 */
package zalronia.venom.view.listener;

/**
 * File点击事件
 */

public interface FileClickListener {
    public void fileClick(String path);
}

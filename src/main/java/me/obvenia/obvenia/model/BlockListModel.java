/*
 * Holder for a list of PWBlockModel entries in the field blocklist.
 */
package me.obvenia.obvenia.model;

import java.util.List;

public class BlockListModel {

    public List<PWBlockModel> blocklist;
}

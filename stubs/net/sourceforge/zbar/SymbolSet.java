// Stand-in for ZBar's SymbolSet: the codes the last scan found.
package net.sourceforge.zbar;

import java.util.ArrayList;

public class SymbolSet extends ArrayList<Symbol> {
}

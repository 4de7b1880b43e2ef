// Stand-in for the host SDK's parent container of a component; the component reads nothing of it.
package io.dcloud.feature.uniapp.ui.component;

public abstract class AbsVContainer {
}

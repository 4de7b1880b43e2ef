// Stand-in for the host SDK's data of a component as the page declares it; the component reads nothing of it.
package io.dcloud.feature.uniapp.ui.action;

public abstract class AbsComponentData {
}

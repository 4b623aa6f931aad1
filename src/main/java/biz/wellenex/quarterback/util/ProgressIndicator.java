package biz.wellenex.quarterback.util;

/** Something that shows the progress of a longer task. */
public interface ProgressIndicator {

	public void showProgressStep();

	public void showMessage(Object o);

	public void showErrorMessage(Object o);
}

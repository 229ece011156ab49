package mingli.ui.mainmenu;

public class MainMenuItemData {
	
	private String mTitle;
	private String mRecordsCount;
	private int mIconIndex;
	
	public MainMenuItemData(int iconIndex, String title) {
		setIconIndex(iconIndex);
		setTitle(title);
	}
	
	/**
	 * Formats the given int, not the stored index, as one char. A value that is not a valid code
	 * point makes String.format throw.
	 */
	public String getIcon(int iconIndex) {
		return String.format("%c", iconIndex);
	}
	
	/**
	 * @return the mIconIndex
	 */
	public int getIconIndex() {
		return mIconIndex;
	}

	/**
	 * @param iconIndex the mIconIndex to set
	 */
	public void setIconIndex(int iconIndex) {
		this.mIconIndex = iconIndex;
	}

	/**
	 * @return the mTitle
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * @param title the mTitle to set
	 */
	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * @return the mRecordsCount
	 */
	public String getRecordsCount() {
		return mRecordsCount;
	}

	/**
	 * @param recordsCount the mRecordsCount to set
	 */
	public void setRecordsCount(String recordsCount) {
		this.mRecordsCount = recordsCount;
	}

}

/*
 * Lets the designer pick, upload or remove image attachments on the current page. The selected
 * image is read lazily from its attachment and cached, and its width and height report 0 when no
 * image could be read. The list of image attachment names is likewise loaded once per action
 * instance. upload stores each file of a multipart request on the page, and remove deletes the
 * named attachment after checking it exists and the user may remove it.
 */
package com.bravelix.theme.actions;

import com.atlassian.confluence.core.AttachmentResource;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.actions.AttachmentUploadRequest;
import com.bravelix.core.confluence.Confluence;
import com.bravelix.core.util.BravelixString;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Select images from those already attached to the page. Will upload new
 * files.
 */
public class SelectAttachedImageAction extends LoadDesignerAction {

	protected String imageName;

	protected BufferedImage bufferedImage;

	protected List<String> pageImages;

	// ==========================================================================
	// Get
	// ==========================================================================

	public BufferedImage getImage() {
		// A failed read leaves the field null, so a later call tries again.
		if (bufferedImage == null && hasImageName()) {
			bufferedImage = readPageImage(getPage(), getImageName());
		}
		return bufferedImage;
	}

	public int getImageHeight() {
		// Returns 0 without an image, so callers need not check hasImage first.
		return hasImage() ? getImage().getHeight() : 0;
	}

	public String getImageName() {
		return imageName;
	}

	public int getImageWidth() {
		return hasImage() ? getImage().getWidth() : 0;
	}

	public List<String> getPageImages() {
		if (pageImages == null) {
			pageImages = Confluence.getImageAttachmentNames(getPage());
		}
		return pageImages;
	}

	// ==========================================================================
	// Upload
	// ==========================================================================

	private String handleUploadedFile(MultiPartRequestWrapper multiWrapper) {
		AttachmentUploadRequest uploadRequest = new AttachmentUploadRequest(
				multiWrapper);
		// The raw list from getResources is cast; each resource is stored on the page in turn, and
		// SUCCESS is returned unless storing throws.
		for (AttachmentResource resource : (List<AttachmentResource>) uploadRequest
				.getResources()) {
			Confluence.getFileUploadManager().storeResource(resource, getPage());
		}
		return SUCCESS;
	}

	// ==========================================================================
	// Boolean
	// ==========================================================================

	public boolean hasImage() {
		return getImage() != null;
	}

	public boolean hasImageName() {
		return BravelixString.isSet(getImageName());
	}

	// ==========================================================================
	// Action
	// ==========================================================================

	public String remove() {
		// The lookup is by name on the page, so remove needs imageName set.
		Attachment attachment = Confluence.getAttachment(getPage(),
				getImageName());
		if (attachment == null) {
			addActionError("Attachment " + getImageName() + " not found on "
					+ getPage());
			return ERROR;
		}
		if (!Confluence.canRemove(attachment)) {
			addActionError("You don't have permission to remove "
					+ getImageName());
			return ERROR;
		}
		Confluence.removeAttachment(attachment);
		return SUCCESS;
	}

	// ==========================================================================
	// Set
	// ==========================================================================

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	// ==========================================================================
	// Action
	// ==========================================================================

	public String upload() {
		// Without a multipart request there is no file to store, so INPUT is returned.
		if (!(ServletActionContext.getRequest() instanceof MultiPartRequestWrapper)) {
			return INPUT;
		}
		MultiPartRequestWrapper multipartRequest = (MultiPartRequestWrapper) ServletActionContext
				.getRequest();
		return handleUploadedFile(multipartRequest);
	}
	
}

/**
 * Runnable started by UploadForm's Upload command: it shows a waiting message on the form's info
 * screen, then calls upload, which replaces it with the reply or error.
 */
final class UploadTask
    implements Runnable
{

    private final UploadForm form;

    UploadTask(UploadForm uploadForm)
    {
            form = uploadForm;
    }

    public final void run()
    {
        UploadForm.getInfoForm(form).deleteAll();
        UploadForm.getInfoForm(form).append("Uploading, please wait... \n");
        J2MEVideoMeMidlet.display.setCurrent(UploadForm.getInfoForm(form));

        form.upload(UploadForm.getData(form), form.uploadUrl);
    }
}

/*
 * Keeps a screen-sized logo image per eight-digit code, built from up to ten PNG pieces in app
 * storage. A comma-separated list of ten piece timestamps is checked against local files. Pieces
 * with an empty timestamp are deleted, and pieces whose modification time differs are downloaded.
 * After any change both orientation composites are deleted and rebuilt. The rebuild runs in an
 * AsyncTask: it draws a cover-scaled background and a 3x3 grid of pieces, saves the result as "-l"
 * or "-p" PNG and puts it on the server's view. getLogo serves the saved composite and starts a
 * rebuild when it is missing or the wrong size.
 */
package si.calvovan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

class Logo
{
    /**
     * Zero-pads to at least eight digits, so 42 becomes "00000042"; longer codes keep all their
     * digits. Every file name here starts with this form.
     */
    private static String getCode8(long code)
    {
        return(String.format(Locale.getDefault(),"%08d",code));
    }

    /**
     * Fetches the timestamp list as a string and, on success, checks the pieces for code 0 against
     * it. Downloads are relative to the scripts directory.
     */
    static void downloadCheckRebuildUpdateSdms(final MenuActivity ctx)
    {
        String url = "http://www.logoserver.example/scripts/mobile.php";
        HttpRequestData requestData = new HttpRequestData(ctx,HttpRequest.GET_AS_STRING_SETTINGS,url);
        HttpRequest task = new HttpRequest(ctx,requestData)
        {
            @Override public void onResponse(BaseActivity ctx,HttpResponseData responseData)
            {
                // An empty body means there is nothing to compare, so local pieces are left
                // untouched.
                if (responseData.success&&!responseData.result.isEmpty())
                    checkRebuildUpdateLogo((MenuActivity)ctx,0,"http://www.logoserver.example/scripts/mobile/",responseData.result);
            }
        };
        task.execute();
    }

    /**
     * Does nothing unless logo10 has exactly ten fields. With no downloads and no deletions, the
     * composites are left alone.
     */
    static void checkRebuildUpdateLogo(final MenuActivity ctx,final long code,String rootUrl,String logo10)
    {
        // Position i in logo10 belongs to files[i]. Index 0 is the background; 1 to 9 are the grid
        // pieces in the same row order as the names table in rebuildUpdateLogo.
        String[] files = new String[] { "bg","lt","ct","rt","lc","cc","tc","lb","cb","rb" };
        // The -1 limit keeps trailing empty fields. "t,,,,,,,,," therefore gives ten entries,
        // which the length check needs.
        String[] dates = logo10.split(",",-1);
        if (dates.length==10)
        {
            boolean deleted = false;
            HttpRequestData requestData = new HttpRequestData(ctx,HttpRequest.GET_AS_FILE_LOGO,rootUrl);
            requestData.code = getCode8(code);
            requestData.fileurls = new ArrayList<>();
            requestData.filenames = new ArrayList<>();
            requestData.timestamps = new ArrayList<>();
            for (int i=0;i<=9;i++)
            {
                String remoteFileName,localFileName;
                // An empty timestamp means the piece is gone, so a local copy is removed and the
                // composite must be rebuilt.
                if (dates[i].isEmpty())
                {
                    localFileName = getCode8(code)+"-"+files[i]+".png";
                    File file = new File(ctx.getFilesDir(),localFileName);
                    if (file.exists())
                    {
                        file.delete();
                        deleted = true;
                    }
                }
                else
                {
                    remoteFileName = "logo-"+files[i]+".png";
                    long remoteTimestamp = ctx.convertTimeStamp(dates[i]);
                    localFileName = getCode8(code)+"-"+files[i]+".png";
                    File file = new File(ctx.getFilesDir(),localFileName);
                    // lastModified is 0 for a missing file, so any missing piece is fetched unless
                    // its remote timestamp also converts to 0.
                    long localTimestamp = file.lastModified();
                    if (remoteTimestamp!=localTimestamp)
                    {
                        requestData.fileurls.add(rootUrl+remoteFileName);
                        requestData.filenames.add(ctx.intFilesFileName(localFileName));
                        requestData.timestamps.add(remoteTimestamp);
                        // cannot rebuild yet, must download first
                    }
                }
            }
            // Downloads take priority: when any are queued, the rebuild waits for the response
            // rather than using stale or absent pieces.
            if (requestData.filenames.size()>0)
            {
                HttpRequest task = new HttpRequest(ctx,requestData)
                {
                    @Override public void onResponse(BaseActivity ctx,HttpResponseData responseData)
                    {
                        if (responseData.success)
                        {
                            // Both orientations go, because each was drawn from the old pieces.
                            // Otherwise getLogo would keep returning an outdated composite that
                            // still matches the window size.
                            ctx.deleteFile(responseData.result+"-l.png");
                            ctx.deleteFile(responseData.result+"-p.png");
                            // The response result carries the code string, which is parsed back to
                            // the long that rebuildUpdateLogo expects.
                            rebuildUpdateLogo((MenuActivity)ctx,Long.parseLong(responseData.result));
                        }
                    }
                };
                task.execute();
            }
            else if (deleted)
            {
                // Only deletions happened, so the remaining pieces are already current and the
                // rebuild can start at once.
                ctx.deleteFile(getCode8(code)+"-l.png");
                ctx.deleteFile(getCode8(code)+"-p.png");
                rebuildUpdateLogo(ctx,code);
            }
        }
    }

    /**
     * Needs a known, nonzero window size, because the composite is drawn at exactly that size;
     * otherwise nothing is built.
     */
    private static void rebuildUpdateLogo(final MenuActivity ctx, final long code)
    {
        if (ctx.window!=null&&ctx.window.x!=0&&ctx.window.y!=0)
        {
            AsyncTask<Long,Void,CodeBitmap> task = new AsyncTask<Long,Void,CodeBitmap>()
            {
                @Override protected CodeBitmap doInBackground(Long[] codes)
                {
                    int sw = ctx.window.x,sh=ctx.window.y;
                    CodeBitmap result = new CodeBitmap();
                    result.code = codes[0];
                    result.bitmap = Bitmap.createBitmap(sw,sh,Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(result.bitmap);
                    Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
                    Bitmap bmp; Rect src; Rect dest; int bw,bh;
                    String[][] names;
                    // BACKGROUND
                     bmp = BitmapFactory.decodeFile(ctx.intFilesFileName(getCode8(codes[0])+"-bg.png"));
                    if (bmp!=null)
                    {
                        // bmp - src
                        bw = bmp.getWidth();
                        bh = bmp.getHeight();
                        src = new Rect(0,0,bw,bh);
                        // sw x sh - dest
                        dest = new Rect(0,0,sw,sh);
                        // adjust dest
                        if (1f*bw/sw>1f*bh/sh) // image wider than screen
                        {
                            // Cover scaling keeps the aspect ratio, fills the screen and crops the
                            // overflow evenly. A 2000x1000 background on a 1000x1000 window scales
                            // to width 2000, so diff is 500 and dest runs from -500 to 1500. The
                            // else branch does the same vertically.
                            int diff = (int)((1f*sh*bw/bh-sw)/2f);
                            dest.left -= diff;
                            dest.right += diff;
                        }
                        else
                        {
                            int diff = (int)((1f*sw*bh/bw-sh)/2f);
                            dest.top -= diff;
                            dest.bottom += diff;
                        }
                        // draw bitmap on canvas
                        c.drawBitmap(bmp,src,dest,p);
                        // Each decoded piece is recycled right after drawing, so only one piece's
                        // pixels are held at a time.
                        bmp.recycle();
                    }
                    //
                    // CORNERS LIKE FOR LOGO
                    //
                    names = new String[][]{{"lt","ct","rt"},{"lc","cc","tc"},{"lb","cb","rb"}};
                    // Draws from bottom-right back to top-left, so "lt" is painted last and lies
                    // over any piece it overlaps.
                    for (int i=2;i>=0;i--)
                    {
                        for (int j=2;j>=0;j--)
                        {
                            bmp = BitmapFactory.decodeFile(
                                    ctx.intFilesFileName(getCode8(codes[0])+"-"+names[i][j]+".png"));
                            if (bmp!=null)
                            {
                                // bmp - src
                                bw = bmp.getWidth();
                                bh = bmp.getHeight();
                                src = new Rect(0,0,bw,bh);
                                // sw x sh - dest
                                dest = new Rect(0,0,sw,sh);
                                // adjust dest
                                int nw = Math.min(ctx.window.x,ctx.window.y);
                                // Every piece gets the width of the window's shorter side and a
                                // height that keeps its ratio. A 200x100 piece in a 1080x1920
                                // window becomes 1080x540.
                                int nh = (int)(1f*nw*bh/bw);
                                // portrait
                                int hp = 0,vp = 0;
                                // handle landscape
                                if (ctx.landscape)
                                {
                                    // The sp16 inset pushes edge pieces away from the long screen
                                    // edges only: horizontally in landscape, vertically in
                                    // portrait.
                                    hp = ctx.sp16;
                                }
                                else // handle portrait
                                {
                                    vp = ctx.sp16;
                                }
                                // Column 0 sits at the left inset, column 2 ends at the right
                                // inset, and column 1 is narrowed by nw/2 from both sides of the
                                // full width.
                                switch (j)
                                {
                                    case 0:
                                        dest.left = hp;
                                        dest.right = hp+nw;
                                        break;
                                    case 1:
                                        dest.left = nw/2;
                                        dest.right -= nw/2;
                                        break;
                                    case 2:
                                        dest.left = dest.right-hp-nw;
                                        dest.right -= hp;
                                        break;
                                }
                                // Rows follow the same rule with nh and the vertical inset: top,
                                // inset by nh/2 from both ends, or bottom.
                                switch (i)
                                {
                                    case 0:
                                        dest.top = vp;
                                        dest.bottom = vp+nh;
                                        break;
                                    case 1:
                                        dest.top = nh/2;
                                        dest.bottom -= nh/2;
                                        break;
                                    case 2:
                                        dest.top = dest.bottom-vp-nh;
                                        dest.bottom -= vp;
                                        break;
                                }
                                // draw bitmap on canvas
                                c.drawBitmap(bmp,src,dest,p);
                                bmp.recycle();
                            }
                        }
                    }
                    // save logo to png
                    String fileName = getCode8(codes[0])+(ctx.landscape ? "-l.png" : "-p.png");
                    // The orientation suffix is read when the build finishes, and it matches the
                    // name getLogo looks up for that orientation.
                    HttpRequest.saveBitmapPNG(result.bitmap,ctx.getFileOutputStream(ctx.intFilesFileName(""),fileName));
                    return(result);
                }
                // Runs on the UI thread. The new bitmap replaces the server's shown logo only when
                // the server has a view, and the old bitmap is recycled first. Otherwise the
                // result is kept only in the saved file, unless the server was deleted meanwhile:
                // then its files, written after the delete, go too.
                @Override protected void onPostExecute(CodeBitmap result)
                {
                    Server server = ctx.getServer(String.format("%08d",result.code));
                    if (server==null)
                        ctx.deleteServerFiles(getCode8(result.code));
                    else if (server.view!=null)
                    {
                        if (server.logo!=null)
                            server.logo.recycle();
                        server.logo = result.bitmap;
                        ((ImageView)server.view).setImageBitmap(server.logo);
                    }
                }
            };
            task.execute(code);
        }
    }

    /**
     * Returns the saved composite only when it exactly matches the current window size. Otherwise
     * it returns null and, if the window is known, starts a rebuild whose onPostExecute later sets
     * the server's logo.
     */
    static Bitmap getLogo(MenuActivity ctx,long code)
    {
        Bitmap logo = null;
        if (ctx.window!=null&&ctx.window.x!=0&&ctx.window.y!=0)
        {
            String logofn = getCode8(code)+(ctx.landscape ? "-l.png" : "-p.png");
            logo = BitmapFactory.decodeFile(ctx.intFilesFileName(logofn));
            if (logo==null)
            {
                // need to create this logo
                rebuildUpdateLogo(ctx,code);
            }
            else if (ctx.window.x!=logo.getWidth()||ctx.window.y!=logo.getHeight())
            {
                // size does not match
                ctx.deleteFile(logofn);
                rebuildUpdateLogo(ctx,code);
                // A wrongly sized bitmap is not returned, so callers show nothing until the
                // rebuilt one arrives.
                logo = null;
            }
        }
        return(logo);
    }
}

/*
 * Holds the metadata of one map tile directory and moves it between a database row and JSON. The
 * Cursor constructor reads the same column names that getRecord writes back as ContentValues, so
 * the two must stay in step. Jackson ignores unknown JSON properties and skips the download id and
 * the display helpers. The zoom getters return an effective range derived from the tile type and
 * the upscaling flag, not the stored fields. The display helpers build user-facing text from
 * localized string resources.
 */
package com.zalrito.map.sources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrito.R;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Represents a map directory.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MapDirectory
{
    /**
     * Saved in the "directory_status" column as its string form, so renaming a constant's string
     * breaks reading rows that already exist.
     */
    public enum Status
    {
        AVAILABLE("AVAILABLE"), SELECTED("SELECTED"), DOWNLOADING("DOWNLOADING"), PROCESSING("PROCESSING"), DELETING("DELETING");

        private String string;

        private Status(String string)
        {
            this.string = string;
        }

        /**
         * A null input, such as an empty status column, gives AVAILABLE. Any other string that
         * matches no constant throws IllegalArgumentException, which then propagates out of the
         * Cursor constructor.
         */
        public static Status fromString(String string)
        {
            if (string != null)
            {
                for (Status status : Status.values())
                {
                    if (status.string.equals(string))
                    {
                        return status;
                    }
                }
                throw new IllegalArgumentException(string
                        + " is not a valid Status (as string).");
            } else
            {
                return AVAILABLE;
            }
        }

        public String asString()
        {
            return string;
        }
    }

    /**
     * -1 marks a directory not yet stored; getRecord leaves out "id_map" in that case.
     */
    private long id;

    private long faId;

    private String name;

    private String groupName;

    private String description;

    private String author;

    private String authorEmail;

    private String authorWebsite;

    private String sourceName;

    private String sourceUrl;

    private MapTileType sourceType;

    private String path;

    private String fileExtension;

    private long downloadSize;

    private int minZoom;

    private int maxZoom;

    private int rank;

    private boolean isActive;

    private boolean isOverlayMap;

    private boolean isGoogleTiles;

    private boolean isUpscaledTiles;

    private Status directoryStatus;

    /**
     * Left out of JSON but still stored in and read from the "download_id" column.
     */
    @JsonIgnore
    private long downloadId;

    private long creationDate;

    private long downloadDate;

    /**
     * Constructor with default values.
     */
    public MapDirectory()
    {
        super();

        id = -1;
        path = "";
        sourceType = MapTileType.DEFAULT;
        fileExtension = "jpg";
        directoryStatus = Status.AVAILABLE;

    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first. A
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public MapDirectory(Cursor cursor)
    {
        super();

        id = -1;
        path = "";
        sourceType = MapTileType.DEFAULT;
        fileExtension = "jpg";
        directoryStatus = Status.AVAILABLE;

        // getInt limits id, faId and downloadId to the int range before they widen to long.
        id = cursor.getInt(cursor.getColumnIndexOrThrow("id_map"));
        faId = cursor.getInt(cursor.getColumnIndexOrThrow("fa_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("map_name"));
        groupName = cursor.getString(cursor.getColumnIndexOrThrow("group_name"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
        authorEmail = cursor.getString(cursor.getColumnIndexOrThrow("author_email"));
        authorWebsite = cursor.getString(cursor.getColumnIndexOrThrow("author_website"));
        sourceName = cursor.getString(cursor.getColumnIndexOrThrow("source_name"));
        sourceUrl = cursor.getString(cursor.getColumnIndexOrThrow("source_url"));

        String tmp = cursor.getString(cursor.getColumnIndexOrThrow("tile_type"));
        sourceType = MapTileType.fromString(tmp);

        path = cursor.getString(cursor.getColumnIndexOrThrow("map_folder"));
        fileExtension = cursor.getString(cursor.getColumnIndexOrThrow("extension"));

        minZoom = cursor.getInt(cursor.getColumnIndexOrThrow("min_zoom"));
        maxZoom = cursor.getInt(cursor.getColumnIndexOrThrow("max_zoom"));

        rank = cursor.getInt(cursor.getColumnIndexOrThrow("rank"));
        // Flags are stored as integers and only exactly 1 reads as true, so a stored 2 or -1 gives
        // false. getRecord writes only 1 or 0.
        isActive = cursor.getInt(cursor.getColumnIndexOrThrow("active")) == 1;
        isGoogleTiles = cursor.getInt(cursor.getColumnIndexOrThrow("google_tiles")) == 1;
        isOverlayMap = cursor.getInt(cursor.getColumnIndexOrThrow("overlay")) == 1;
        isUpscaledTiles = cursor.getInt(cursor.getColumnIndexOrThrow("upscale")) == 1;

        // A null status column yields AVAILABLE rather than an exception.
        directoryStatus = Status.fromString(cursor
                .getString(cursor.getColumnIndexOrThrow("directory_status")));

        downloadId = cursor.getInt(cursor.getColumnIndexOrThrow("download_id"));

        creationDate = cursor.getLong(cursor.getColumnIndexOrThrow("created"));
        downloadDate = cursor.getLong(cursor.getColumnIndexOrThrow("downloaded"));
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getFaId()
    {
        return faId;
    }

    public void setFaId(long faId)
    {
        this.faId = faId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getSourceUrl()
    {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl)
    {
        this.sourceUrl = sourceUrl;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public long getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(long creationDate)
    {
        this.creationDate = creationDate;
    }

    public long getDownloadSize()
    {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize)
    {
        this.downloadSize = downloadSize;
    }

    public long getDownloadDate()
    {
        return downloadDate;
    }

    public void setDownloadDate(long downloadDate)
    {
        this.downloadDate = downloadDate;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getAuthorEmail()
    {
        return authorEmail;
    }

    public void setAuthorEmail(String authorEmail)
    {
        this.authorEmail = authorEmail;
    }

    public String getAuthorWebsite()
    {
        return authorWebsite;
    }

    public void setAuthorWebsite(String authorWebsite)
    {
        this.authorWebsite = authorWebsite;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public MapTileType getSourceType()
    {
        return sourceType;
    }

    public void setSourceType(MapTileType sourceType)
    {
        this.sourceType = sourceType;
    }

    /**
     * Returns the minimum zoom level available for this map directory. If
     * necessary this will consider special rendering options like upscaling!
     * 
     * @return
     */
    public int getMinZoom()
    {
        // The FA tile types have fixed ranges that ignore the stored minZoom; FA_8_10 and
        // FA_8_10_11 both start at 8. Other types add one level when tiles are upscaled, so a
        // stored minZoom of 5 with upscaling gives 6.
        if (sourceType == MapTileType.FA_8_10
                || sourceType == MapTileType.FA_8_10_11)
            return 8;
        else if (sourceType == MapTileType.FA_11)
            return 12;
        else
            return minZoom + (isUpscaledTiles() ? 1 : 0);
    }

    /**
     * Stores the raw value; getMinZoom may report a different one depending on the tile type and
     * upscaling.
     */
    public void setMinZoom(int minZoom)
    {
        this.minZoom = minZoom;
    }

    /**
     * Returns the maximum zoom level available for this map directory. If
     * necessary this will consider special rendering options like upscaling!
     * 
     * @return
     */
    public int getMaxZoom()
    {
        // FA_8_10 ends at 12, while FA_11 and FA_8_10_11 end at 13. For other types upscaling adds
        // one, so a stored maxZoom of 14 gives 15. getRecord persists the raw fields, so reading
        // and writing a row does not apply the upscaling step twice.
        if (sourceType == MapTileType.FA_8_10)
            return 12;
        else if (sourceType == MapTileType.FA_11
                || sourceType == MapTileType.FA_8_10_11)
            return 13;
        else
            return maxZoom + (isUpscaledTiles() ? 1 : 0);
    }

    /**
     * Stores the raw value; getMaxZoom may report a different one depending on the tile type and
     * upscaling.
     */
    public void setMaxZoom(int maxZoom)
    {
        this.maxZoom = maxZoom;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }

    public boolean isGoogleTiles()
    {
        return isGoogleTiles;
    }

    public void setGoogleTiles(boolean isGoogleTiles)
    {
        this.isGoogleTiles = isGoogleTiles;
    }

    public boolean isUpscaledTiles()
    {
        return isUpscaledTiles;
    }

    public void setUpscaledTiles(boolean isUpscaledTiles)
    {
        this.isUpscaledTiles = isUpscaledTiles;
    }

    public boolean isOverlayMap()
    {
        return isOverlayMap;
    }

    public void setOverlayMap(boolean isOverlayMap)
    {
        this.isOverlayMap = isOverlayMap;
    }

    public boolean isActive()
    {
        return isActive;
    }

    public void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }

    public Status getDirectoryStatus()
    {
        return directoryStatus;
    }

    public void setDirectoryStatus(Status directoryStatus)
    {
        this.directoryStatus = directoryStatus;
    }

    public long getDownloadId()
    {
        return downloadId;
    }

    public void setDownloadId(long downloadId)
    {
        this.downloadId = downloadId;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }

    /**
     * Builds the values for an insert or update. Its keys must match the columns the Cursor
     * constructor reads.
     */
    @JsonIgnore
    public ContentValues getRecord()
    {
        ContentValues cv = new ContentValues();

        // With id -1 the key is left out, so the database can assign the id on insert.
        if (id != -1)
        {
            cv.put("id_map", id);
        }

        cv.put("fa_id", faId);
        cv.put("map_name", name);
        cv.put("group_name", groupName);
        cv.put("description", description);
        cv.put("author", author);
        cv.put("author_email", authorEmail);
        cv.put("author_website", authorWebsite);
        cv.put("source_name", sourceName);
        cv.put("source_url", sourceUrl);
        // sourceType and directoryStatus must not be null here, because asString is called on
        // both. Both constructors set non-null defaults.
        cv.put("tile_type", sourceType.asString());
        cv.put("map_folder", path);
        cv.put("extension", fileExtension);
        cv.put("min_zoom", minZoom);
        cv.put("max_zoom", maxZoom);
        cv.put("rank", rank);

        // Flags are written as 1 or 0, which the Cursor constructor reads back by comparing with
        // 1.
        cv.put("active", isActive ? 1 : 0);
        cv.put("google_tiles", isGoogleTiles ? 1 : 0);
        cv.put("overlay", isOverlayMap ? 1 : 0);
        cv.put("upscale", isUpscaledTiles ? 1 : 0);

        cv.put("directory_status", directoryStatus.asString());

        cv.put("download_id", downloadId);

        cv.put("created", creationDate);
        cv.put("downloaded", downloadDate);

        return cv;
    }

    /**
     * Returns the display name for this map directory.
     * 
     * @return
     */
    @JsonIgnore
    public String getDisplayName()
    {
        // An empty or null source URL marks a local map and shows only the name. Otherwise group
        // "Europe", name "Topo" and source "Server" give "Europe/Topo (Server)".
        if (sourceUrl == null || sourceUrl.isEmpty())
            return name + " (local)";
        else
            return String.format("%s/%s (%s)", getGroupName(), getName(),
                    getSourceName());
    }

    /**
     * Returns the display zoom string according to min and max zoom
     * 
     * @return
     */
    @JsonIgnore
    public String getDisplayZoom(Context mContext)
    {
        String displayZoomString;

        // Compares the effective zooms rather than the stored fields. For example, FA_8_10 gives 8
        // and 12, so the two-value format is used; a single level uses the one-value format.
        if (getMaxZoom() != getMinZoom())
            displayZoomString = String.format(mContext.getString(R.string.zooms_pcd_pcd),
                    getMinZoom(), getMaxZoom());
        else
            displayZoomString = String.format(mContext.getString(R.string.zoom_pcd), getMinZoom());

        return displayZoomString;
    }

    /**
     * Return the display source for this map directory
     * 
     * @return
     */
    @JsonIgnore
    public String getDisplaySource(Context mContext)
    {
        // Starts as null and stays null when both author and source name are null or empty. With
        // only an author it is the "provided by" text with the author. With both, the source name
        // is appended raw after ", ". With only a source name, the source name goes through the
        // same "provided by" format.
        String displaySource = null;
        if (getAuthor() != null && !getAuthor().isEmpty())
            displaySource = String.format(mContext.getString(R.string.provided_by_pcs),
                    getAuthor());
        if (getSourceName() != null && !getSourceName().isEmpty())
            if (displaySource != null)
            {
                displaySource += ", ";
                displaySource += getSourceName();
            } else
                displaySource = String.format(
                        mContext.getString(R.string.provided_by_pcs), getSourceName());

        return displaySource;
    }

}

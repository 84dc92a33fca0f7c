/*
 * Serializable holder for a parsed movie: poster link, title, magnet link, id, cookie, info lines,
 * screenshot thumbnails and full images, comments and torrent items. It travels between screens
 * inside Bundles, which needs Serializable. The poster link and the magnet link are URL-decoded as
 * UTF-8, and getMagnetLink rebuilds the magnet URI with tracker and display-name parameters.
 */
package com.calsatix.kinozaltv;

import android.os.Build;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class InfoMovie implements Serializable {

    private String linkPoster = "";
    private String nameMovie = "";
    private String magnetLink = "";
    private String idMovie = "";
    private String cookie_connection = "";
    private ArrayList<String> infoMovieList = new ArrayList<>();
    private ArrayList<String> screenShotsThumb = new ArrayList<>();
    private ArrayList<String> screenShotsList = new ArrayList<>();
    private ArrayList<String> commentsList = new ArrayList<>();

    private ArrayList<TorrentItems> torrentLinkArrayList = new ArrayList<>();


    /**
     * Decodes on every call, so "%20" becomes a space; below API 19 the raw stored value is
     * returned.
     */
    public String getLinkPoster() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return URLDecoder.decode(linkPoster, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return linkPoster;
    }

    public void setNameMovie(String nameMovie) {
        this.nameMovie = nameMovie;
    }

    public String getNameMovie() {
        return nameMovie;
    }

    public ArrayList<TorrentItems> getTorrentLinkArrayList() {
        return torrentLinkArrayList;
    }

    public void setTorrentLinkArrayList(ArrayList<TorrentItems> torrentLiks) {
        this.torrentLinkArrayList = torrentLiks;
    }

    public void setLinkPoster(String linkPoster) {
        this.linkPoster = linkPoster;
    }

    public ArrayList<String> getInfoMovieList() {
        return infoMovieList;
    }

    public void setInfoMovieList(ArrayList<String> infoMovieList) {
        this.infoMovieList = infoMovieList;
    }

    public ArrayList<String> getScreenShotsList() {
        return screenShotsList;
    }

    public void setScreenShotsList(ArrayList<String> screenShots) {
        this.screenShotsList = screenShots;
    }

    public ArrayList<String> getScreenShotsThumb() {
        return screenShotsThumb;
    }

    public void setScreenShotsThumb(ArrayList<String> screenShotsThumb) {
        this.screenShotsThumb = screenShotsThumb;
    }

    public ArrayList<String> getCommentsList() {
        return commentsList;
    }

    public void setCommentsList(ArrayList<String> commentsList) {
        this.commentsList = commentsList;
    }

    public String getMagnetLink() {
        // A blank or whitespace-only link yields "".
        if (magnetLink.trim().isEmpty()) return "";

        // Tracker parameters followed by dn= and the title, where each "<br/>" becomes " /".
        String trackers = "&tr=udp://opentor.net:6969&tr=udp://opentor.org:2710&tr=http://retracker.local/announce&dn=";
        trackers += getNameMovie().replaceAll("<br/>", " /");

        try {
            // Cuts the stored link at its first "&dn" and keeps the cut value in the field; for
            // example, "magnet:?xt=X&dn=Name" becomes "magnet:?xt=X". When no "&dn" is present,
            // indexOf returns -1, substring throws, the exception is caught and the link stays as
            // it was.
            magnetLink = magnetLink.substring(0, magnetLink.indexOf("&dn"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Trackers and the name are appended only when the link contains no "announce".
        if (magnetLink.indexOf("announce") == -1) return magnetLink + trackers;

        return magnetLink;
    }

    /**
     * Stores the link URL-decoded as UTF-8 on API 19 and above, and unchanged below that.
     */
    public void setMagnetLink(String linkMagnet) {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                linkMagnet = URLDecoder.decode(linkMagnet, StandardCharsets.UTF_8.name());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.magnetLink = linkMagnet;
    }

    public String getCookie_connection() {
        return cookie_connection;
    }

    public void setCookie_connection(String cookie_connection) {
        this.cookie_connection = cookie_connection;
    }

    public String getIdMovie() {
        return idMovie;
    }

    public void setIdMovie(String idMovie) {
        this.idMovie = idMovie;
    }
}

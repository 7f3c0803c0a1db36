/*
 * Wraps a JGit repository rooted at localRepo so files can be committed, synced with a remote
 * named "origin", and examined through their history. Either init or open must run first: it sets
 * localRepo and the git handle that every other method uses. Most path-taking methods first turn
 * an absolute path into a repository-relative one. They do this by removing the localRepo string,
 * switching backslashes to slashes on Windows and dropping a leading slash. History, blob
 * extraction, membership checks and diffs then walk commits and trees through RevWalk, TreeWalk
 * and the diff command.
 */
package com.evdero.sqlife.utils;

import com.evdero.sqlife.dto.FileHistory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * The type Git utils.
 */
@Slf4j
@Data
public class GitUtils {
    /**
     * Committer identity that syncToRepo stamps on every commit it makes.
     */
    public static final String NAME = "repo-sync";
    public static final String EMAIL = "system@sync.example";

    /**
     * Absolute root of the working tree. Its text is removed from absolute file paths to form
     * repository-relative paths, so it must match how those paths are spelled.
     */
    private String localRepo;
    /**
     * Used only to decide whether push and update run at all. The remote actually contacted is
     * whatever the repository has configured as "origin".
     */
    private String originRepo;
    private String username;
    private String password;
    /**
     * The underlying git handle.
     */
    public Git git;

    /**
     * Init.
     *
     * @param directory the directory
     * @throws GitAPIException the git api exception
     * @throws IOException     the io exception
     */
    public void init(String directory) throws GitAPIException, IOException {
        this.localRepo = directory;
        git = Git.init().setDirectory(new File(localRepo)).call();
        // create .gitignore
        Files.createFile(new File(directory + "/.gitignore").toPath());
    }

    /**
     * Open.
     *
     * @param directory the directory
     * @throws IOException     the io exception
     * @throws GitAPIException the git api exception
     */
    public void open(String directory) throws IOException, GitAPIException {
        this.localRepo = directory;
        // Expects the repository metadata in a .git folder directly under the given directory.
        Repository repo = new FileRepositoryBuilder().setGitDir(new File(directory + "/" + ".git")).build();
        git = new Git(repo);
        File gitignore = new File(directory + "/.gitignore");
        // Unlike init, this creates .gitignore only when it is missing, so reopening an existing
        // repository does not fail.
        if (!gitignore.exists()) Files.createFile(gitignore.toPath());
    }

    /**
     * Writes the content of a file, as stored in the given revision, to a fresh temporary file and
     * returns that file. Returns null when the revision cannot be resolved, the temp file cannot
     * be created, the path is not in that commit's tree, or reading fails.
     */
    public File getRepoFile(final File file, final String gitId) {
        String repositoryPath = file.getAbsolutePath().replace(localRepo, "");
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            repositoryPath = repositoryPath.replace("\\", "/");
        }
        // For example, with localRepo "/home/u/repo", "/home/u/repo/sql/a.sql" becomes
        // "sql/a.sql", which is the form PathFilter and tree paths use.
        final String relativePath = repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath;
        Repository repository = git.getRepository();
        ObjectId headId = null;
        try {
            // gitId can be anything resolve accepts, such as a full hash, a branch name or HEAD.
            headId = repository.resolve(gitId);
        } catch (IOException e) {
            log.error("Git Ops Error", e);
            return null;
        }
        File resultFile = null;
        try {
            resultFile = File.createTempFile("temp", ".tmp");
        } catch (IOException e) {
            return null;
        }
        try (RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit commit = revWalk.parseCommit(headId);
            try (TreeWalk treeWalk = new TreeWalk(git.getRepository())) {
                treeWalk.addTree(commit.getTree());
                treeWalk.setRecursive(true);
                // The recursive walk with a path filter stops at the matching blob, so next() is
                // false only when the commit has no file at that path.
                treeWalk.setFilter(PathFilter.create(relativePath));
                if (!treeWalk.next()) {
                    log.error("Did not find expected file: " + relativePath);
                    return null;
                }
                ObjectId objectId = treeWalk.getObjectId(0);
                ObjectLoader loader = git.getRepository().open(objectId);
                // copy the blob content into the temp file
                try (FileOutputStream out = new FileOutputStream(resultFile)) {
                    loader.copyTo(out);
                }
            }
        } catch (IOException e) {
            log.error("Git Ops Error", e);
            return null;
        }
        return resultFile;
    }

    /**
     * Gets file history list.
     *
     * @param viewFilePath the view file path
     * @return the file history list
     * @throws GitAPIException the git api exception
     */
    public List<FileHistory> getFileHistoryList(Path viewFilePath) throws GitAPIException {
        // Builds the list of commits that touched the file, each with its hash, a formatted commit
        // time and its short message.
        String repositoryPath = viewFilePath.toAbsolutePath().toString().replace(localRepo, "");
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            repositoryPath = repositoryPath.replace("\\", "/");
        }
        final String relativePath = repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath;
        List<FileHistory> fileHistoryList = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Iterable<RevCommit> logs = git.log()
                .addPath(relativePath)
                .call();
        for (RevCommit commit : logs) {
            // Git stores commit time in seconds. The long multiplier turns it into milliseconds
            // without int overflow.
            String commitDate = sdf.format(new java.util.Date(commit.getCommitTime() * 1000L));
            fileHistoryList.add(new FileHistory(commit.getName(), commitDate, commit.getShortMessage()));
        }
        // The date strings run from year down to second with fixed width, so comparing them as
        // text orders them by time. Reversing puts the newest first.
        fileHistoryList.sort(Comparator.comparing(FileHistory::getCommitDate).reversed());
        return fileHistoryList;
    }

    /**
     * Call arraylist.
     *
     * @param filepattern the filepattern
     * @return the arraylist
     * @throws IOException          the io exception
     * @throws MissingObjectException the missing object exception
     * @throws GitAPIException      the git api exception
     */
    public ArrayList<RevCommit> call(String filepattern) throws IOException, MissingObjectException, GitAPIException {
        ArrayList<RevCommit> commits = new ArrayList<>();
        String path = filepattern;
        RevCommit c = null;
        do {
            for (RevCommit commit : git.log().addPath(path).call()) {
                // c is reassigned for every commit, so after the loop it reflects only the last
                // commit the log yields. It is null when that commit was already collected, and
                // that stops the outer loop.
                if (commits.contains(commit))
                    c = null;
                else {
                    c = commit;
                    commits.add(commit);
                }
            }
            if (c == null) {
                break;
            }
        } while ((path = getRenamedPath(c, path)) != null);
        return commits;
    }

    /**
     * Looks for the earlier name of a path. It scans the commit's history, comparing each ancestor
     * tree with the given commit's tree under rename detection. It returns the old path of the
     * first RENAME or COPY entry whose new path contains the given path as a substring, or null if
     * none is found.
     */
    private String getRenamedPath(RevCommit commit, String path) throws IOException, MissingObjectException, GitAPIException {
        // The log starts at the commit itself, so the first pass compares the tree with itself and
        // finds no changes.
        Iterable<RevCommit> commits = git.log().add(commit).call();
        for (RevCommit c : commits) {
            TreeWalk tw = new TreeWalk(git.getRepository());
            tw.addTree(c.getTree());
            tw.addTree(commit.getTree());
            tw.setRecursive(true);
            final RenameDetector rd = new RenameDetector(git.getRepository());
            rd.addAll(DiffEntry.scan(tw));
            List<DiffEntry> files = rd.compute();

            for (DiffEntry diff : files) {
                if (diff.getChangeType() == DiffEntry.ChangeType.RENAME
                        || diff.getChangeType() == DiffEntry.ChangeType.COPY) {
                    if (diff.getNewPath().contains(path)) {
                        log.info("Found: " + diff.toString() + " return " + diff.getOldPath());
                        return diff.getOldPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Push.
     *
     * @throws GitAPIException the git api exception
     */
    public void push() throws GitAPIException {
        // An unset remote is treated as a local-only repository, and the call returns quietly
        // instead of failing.
        if (originRepo == null || originRepo.isEmpty()) {
            log.debug("No remote repository, cannot push");
            return;
        }
        // Pushes the master branch and all tags to origin, authenticating with the stored username
        // and password.
        Iterable<PushResult> pushResults = git.push()
                .setRemote("origin")
                .add("master")
                .setPushTags()
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password))
                .call();
        pushResults.forEach(p -> log.debug(p.getMessages()));
    }

    /**
     * Update.
     *
     * @throws GitAPIException the git api exception
     */
    public void update() throws GitAPIException {
        if (originRepo == null || originRepo.isEmpty()) {
            log.debug("No remote repository, cannot pull");
            return;
        }
        git.pull().setRemote("origin").setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password)).call();
    }

    /**
     * Gets commit id by tag.
     *
     * @param tagName the tag name
     * @return the commit id by tag
     * @throws GitAPIException the git api exception
     * @throws IOException     the io exception
     */
    public String getCommitIdByTag(String tagName) throws GitAPIException, IOException {
        // A tag matches only when tagName is the full ref name as listed, for example
        // "refs/tags/v1". A bare "v1" finds nothing, and the method returns null.
        List<Ref> refs = git.tagList().call();
        RevWalk walk = new RevWalk(git.getRepository());

        for (Ref ref : refs) {
            String refName = ref.getName();   // refs/tags/<tag name>
            if (refName.equals(tagName)) {
                RevCommit commit = walk.parseCommit(ref.getObjectId());
                return commit.getName();
            }
        }
        return null;
    }

    /**
     * Diff string.
     *
     * @param oldHash  the old hash
     * @param newHash  the new hash
     * @param filePath the file path
     * @return the string
     * @throws GitAPIException the git api exception
     * @throws IOException     the io exception
     */
    public String diff(String oldHash, String newHash, String filePath) throws GitAPIException, IOException {
        if (oldHash.equals(newHash))
            return null;

        Repository repository = git.getRepository();

        // An empty or null new hash means the commit HEAD currently points to.
        if (newHash == null || newHash.isEmpty()) {
            ObjectId head = repository.resolve(Constants.HEAD);
            newHash = head.getName();
        }

        RevWalk revWalk = new RevWalk(git.getRepository());
        // ObjectId.fromString needs a full hexadecimal object id. Abbreviated hashes or names such
        // as HEAD are not resolved here.
        RevCommit commit = revWalk.parseCommit(ObjectId.fromString(newHash));
        RevCommit parent = revWalk.parseCommit(ObjectId.fromString(oldHash));

        AbstractTreeIterator newTreeIterator = getAbstractTreeIterator(commit, repository);
        AbstractTreeIterator oldTreeIterator = getAbstractTreeIterator(parent, repository);

        List<DiffEntry> diffEntries = git.diff()
                .setOldTree(oldTreeIterator)
                .setNewTree(newTreeIterator)
                .call();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DiffFormatter formatter = new DiffFormatter(outputStream);
        // Whitespace-only edits are ignored, so lines that differ only in spacing do not appear in
        // the output.
        formatter.setDiffComparator(RawTextComparator.WS_IGNORE_ALL);
        formatter.setRepository(repository);
        for (DiffEntry entry : diffEntries) {
            formatter.format(entry);
            // Every entry is formatted into the shared buffer, which is reset after each entry
            // that does not match. So the text returned is only the entry whose new path equals
            // filePath exactly, in repository-relative form with forward slashes.
            if (entry.getNewPath().equals(filePath)) {
                return outputStream.toString("UTF-8");
            } else {
                outputStream.reset();
            }
        }
        return null;
    }

    /**
     * Gets abstract tree iterator.
     *
     * @param commit     the commit
     * @param repository the repository
     * @return the abstract tree iterator
     */
    public static AbstractTreeIterator getAbstractTreeIterator(RevCommit commit, Repository repository) {
        RevTree tree = null;
        CanonicalTreeParser newTreeParser = null;
        try {
            tree = commit.getTree();
            if (tree == null)
                return null;
            newTreeParser = new CanonicalTreeParser();
            newTreeParser.reset(repository.newObjectReader(), tree.getId());
        } catch (IOException e) {
            log.error("Git Ops Error", e);
        }
        return newTreeParser;
    }

    /**
     * Gets HEAD ID
     *
     * @return git id
     * @throws IOException io exception
     */
    public String getGitId() throws IOException {
        // Returns the 40-character hash that HEAD resolves to.
        ObjectId head = git.getRepository().resolve(Constants.HEAD);
        return head.getName();
    }

    /**
     * Is In Repo ?
     *
     * @param file the file
     * @return boolean
     */
    public boolean isInRepo(Path file) {
        String repositoryPath = file.toAbsolutePath().toString().replace(localRepo, "");
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            repositoryPath = repositoryPath.replace("\\", "/");
        }
        final String relativePath = repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath;
        Repository repository = git.getRepository();
        try {
            ObjectId headId = repository.resolve(Constants.HEAD);
            if (headId == null) {
                return false;
            }
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit commit = walk.parseCommit(headId);
                try (TreeWalk treeWalk = new TreeWalk(repository)) {
                    treeWalk.addTree(commit.getTree());
                    treeWalk.setRecursive(true);
                    // Checks every file in the tree one at a time until a match is found, so the
                    // time grows with repository size.
                    while (treeWalk.next()) {
                        String filePath = treeWalk.getPathString();
                        if (filePath.equals(relativePath)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        } catch (IOException e) {
            log.error("Git Ops Error", e);
        }
        return false;
    }

    /**
     * sync to Git.
     *
     * @param files the files
     * @throws GitAPIException the git api exception
     */
    public void syncToRepo(Path... files) throws GitAPIException {
        // Each path gets its own add and commit, so syncing three files makes three commits with
        // messages like "Sync File: sql/a.sql".
        for (Path file : files) {
            String repositoryPath = file.toAbsolutePath().toString().replace(localRepo, "");
            if (System.getProperty("os.name").toLowerCase().contains("win")) {
                repositoryPath = repositoryPath.replace("\\", "/");
            }
            final String relativePath = repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath;
            git.add().addFilepattern(relativePath).call();
            RevCommit commit = git.commit()
                    .setAll(true)
                    .setCommitter(NAME, EMAIL)
                    .setMessage("Sync File: " + relativePath)
                    .call();
            log.debug(commit.getFullMessage());
        }
    }

    /**
     * compare last 2 git version.
     *
     * @param revision the revision to compare with its parent
     * @param file     the file
     * @return the diff result
     * @throws IOException     the io exception
     * @throws GitAPIException the git api exception
     */
    public DiffResult compareWithParent(String revision, File file) throws IOException, GitAPIException {
        String repositoryPath = file.getAbsolutePath().replace(localRepo, "");
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            repositoryPath = repositoryPath.replace("\\", "/");
        }
        String relativePath = repositoryPath.startsWith("/") ? repositoryPath.substring(1) : repositoryPath;
        Repository repository = git.getRepository();
        ObjectId head = repository.resolve(revision);

        try (RevWalk walk = new RevWalk(repository)) {
            RevCommit commit = walk.parseCommit(head);

            if (commit.getParentCount() == 0) {
                log.warn("No parent commit found for commit '{}'.", revision);
                return null;
            }

            // Only the first parent is used, so a merge commit is compared with the branch it was
            // merged into.
            RevCommit parent = walk.parseCommit(commit.getParent(0));

            AbstractTreeIterator newTreeIterator = getAbstractTreeIterator(commit, repository);
            AbstractTreeIterator oldTreeIterator = getAbstractTreeIterator(parent, repository);


            List<DiffEntry> diffEntries = git.diff()
                    .setOldTree(oldTreeIterator)
                    .setNewTree(newTreeIterator)
                    .setPathFilter(PathFilter.create(relativePath))
                    .call();

            DiffResult diffResult = new DiffResult();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DiffFormatter formatter = new DiffFormatter(outputStream);
            formatter.setDiffComparator(RawTextComparator.DEFAULT);
            formatter.setRepository(repository);


            for (DiffEntry entry : diffEntries) {
                // Other change types, such as RENAME and COPY, are left out of the result.
                if (entry.getChangeType() == DiffEntry.ChangeType.MODIFY ||
                        entry.getChangeType() == DiffEntry.ChangeType.ADD ||
                        entry.getChangeType() == DiffEntry.ChangeType.DELETE) {

                    formatter.format(entry);
                    String diffText = outputStream.toString("UTF-8");
                    outputStream.reset();

                    String[] lines = diffText.split("\n");
                    for (String line : lines) {
                        // Skipping the "+++" and "---" lines drops the file headers, leaving only
                        // content lines. For example, "+select 1" adds "select 1".
                        if (line.startsWith("+") && !line.startsWith("+++")) {
                            diffResult.getAddedLines().add(line.substring(1));
                        } else if (line.startsWith("-") && !line.startsWith("---")) {
                            diffResult.getDeletedLines().add(line.substring(1));
                        }
                    }
                }
            }

            return diffResult;
        }
    }

    @Data
    public static class DiffResult {
        private List<String> addedLines;
        private List<String> deletedLines;

        /**
         * Instantiates a new Diff result.
         */
        public DiffResult() {
            addedLines = new ArrayList<>();
            deletedLines = new ArrayList<>();
        }
    }
}

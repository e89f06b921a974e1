package com.bravetec.dharma.commons.repo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;

/**
 * Holds the results of a repository search.
 */
public class RepoSearchResults implements Serializable {
	
	private static final long serialVersionUID = 5931497381051160382L;
	
	private List<RepoSearchResult> results;
	
	/**
	 * Default constructor
	 *
	 */
	public RepoSearchResults() {
		results = new ArrayList<RepoSearchResult>();
	}
	
	/**
	 * Adds the results to the list of results held by this object
	 * @param results
	 */
	public void add(List<RepoSearchResult> results) {
		this.results.addAll(results);
	}
	
	/**
	 * Adds a single result to the list of results held by this object
	 * @param result
	 */
	public void add(RepoSearchResult result) {
		this.results.add(result);
	}
	
	/**
	 * Adds the results to the list of results held by this object
	 * @param results
	 */
	public void add(RepoSearchResults results) {
		this.results.addAll(results.getResults());
	}
	
	/**
	 * Gets the list of results held by this object
	 */
	public List<RepoSearchResult> getResults() {
		return results;
	}
	
	/**
	 * This class is used for storing a Lucene document reference and the corresponding score.
	 * 
	 *
	 */
	public static class RepoSearchResult implements Serializable {
		
		private Document document;
		private float score;
		
		public RepoSearchResult(Document document, float score) {
			this.document = document;
			this.score = score;
		}
		
		/**
		 * Gets the Lucene document held by this object
		 */
		public Document getDocument() {
			return document;
		}
		
		/**
		 * Gets the Lucene search score for this document
		 */
		public float getScore() {
			return score;
		}
	}

}

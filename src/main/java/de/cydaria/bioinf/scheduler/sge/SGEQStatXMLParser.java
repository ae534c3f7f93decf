/*
 * Turns qstat XML output into a list of JobState records using a pull parser. Both public entry
 * points build a parser that ignores namespaces. parse(XmlPullParser) then scans for each job_list
 * start tag and hands control to pullJob, which reads that element's children up to the matching
 * end tag. pullJob remembers the last start tag's name so each text event goes to the right field,
 * and parseState maps state letters to Job.State flags. Interrupting the current thread stops both
 * loops and makes them return null.
 */
package de.cydaria.bioinf.scheduler.sge;

import de.cydaria.bioinf.scheduler.Job;
import de.cydaria.bioinf.scheduler.JobState;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class SGEQStatXMLParser {

	List<JobState> parse(Reader xmlStream) throws Exception {
		final XmlPullParser parser = createParser(xmlStream);
		return parse(parser);
	}

	List<JobState> parse(InputStream xmlStream) throws Exception {
		final XmlPullParser parser = createParser(xmlStream);
		return parse(parser);
	}

	protected XmlPullParser createParser(Reader xmlStream) throws XmlPullParserException {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(xmlStream);
		return parser;
	}

	protected XmlPullParser createParser(InputStream xmlStream) throws XmlPullParserException {
		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		final XmlPullParser parser = factory.newPullParser();
		// A byte stream is decoded as UTF-8 here, while the Reader variant leaves decoding to the
		// reader.
		parser.setInput(xmlStream, "UTF-8");
		return parser;
	}

	protected List<JobState> parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType;
		final ArrayList<JobState> jobs = new ArrayList<JobState>();

		// pullJob consumes everything up to the job_list end tag, so this loop picks up again
		// after each job element.
		while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (Thread.currentThread().isInterrupted()) {
				// Returns null rather than the jobs read so far, so callers must handle a null
				// list.
				return null;
			}
			if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("job_list"))
				jobs.add(pullJob(parser));
		}
		return jobs;
	}

	protected JobState pullJob(XmlPullParser parser) throws IOException, XmlPullParserException {
		int eventType;
		int id = 0;
		String name = null, queue = null, owner = null, time = null;
		String tasks = null;
		int slots = 0;
		EnumSet<Job.State> states = null;
		String tag = "";
		while (!Thread.currentThread().isInterrupted()) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				// Clearing the tag on every end tag keeps whitespace text between elements out of
				// the last field; the newline after a JB_name element, for example, is ignored.
				tag = "";
				if (parser.getName().equals("job_list")) {
					return new JobState(id, name, queue, owner, time, tasks, slots, states);
				}
			}

			if (eventType == XmlPullParser.START_TAG) {
				tag = parser.getName();
			} else if (eventType == XmlPullParser.TEXT) {
				if (tag.equals("JB_job_number")) {
					// A non-numeric job number throws NumberFormatException, which ends the whole
					// parse.
					id = Integer.parseInt(parser.getText());
				} else if (tag.equals("JB_name")) {
					name = parser.getText();
				} else if (tag.equals("JB_owner")) {
					owner = parser.getText();
				} else if (tag.equals("state")) {
					states = parseState(parser.getText());
				} else if (tag.equals("JB_submission_time")) {
					// Both time elements write the same field, so whichever comes last inside the
					// job_list wins.
					time = parser.getText();
				} else if (tag.equals("JAT_start_time")) {
					time = parser.getText();
				} else if (tag.equals("queue_name")) {
					queue = parser.getText();
				} else if (tag.equals("slots")) {
					slots = Integer.parseInt(parser.getText());
				} else if (tag.equals("tasks")) {
					tasks = parser.getText();
				}
			}
		}
		// Reached only when the thread is interrupted before the job_list end tag.
		return null;
	}

	/**
	 * Each letter is tested on its own and case-sensitively, so "Eqw" gives Error, Queued and
	 * Waiting, and "dr" gives Running and Deleted. Other letters add nothing, and an empty string
	 * yields an empty set.
	 */
	private EnumSet<Job.State> parseState(String s) {
		final EnumSet<Job.State> states = EnumSet.noneOf(Job.State.class);

		if (s.contains("r"))
			states.add(Job.State.Running);
		if (s.contains("d"))
			states.add(Job.State.Deleted);
		if (s.contains("q"))
			states.add(Job.State.Queued);
		if (s.contains("w"))
			states.add(Job.State.Waiting);
		if (s.contains("E"))
			states.add(Job.State.Error);
		return states;
	}
}

/*
 * Shows Friend rows in a list and filters them by alias text and by a trust category chosen in a
 * spinner. Two lists are kept: the adapter's own contents, which the rows display, and allItems,
 * the base that the filter searches. snapshotItems copies the former into the latter and must
 * follow any change to the items. getView recycles rows through a ViewHolder, rebinds every click
 * listener to the friend shown, and derives the trust label, colours, connected indicator, button
 * states and score badge from the friend and from WebAppInterface. The filter rebuilds the
 * adapter's contents from allItems, then updates MainActivity's filtered count and tab titles.
 */
package app.browser.one;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Adapter used to display zero or more {@link Friend} items.
 */
class InstanceListAdapter extends ArrayAdapter<Friend> {
  /**
   * The constructor's context. Every listener uses it, as do the string and colour lookups, while
   * getView also reads the row view's own context.
   */
  private final Context context;
  /**
   * Base list for filtering, changed only by the constructor and snapshotItems. An empty filter
   * puts exactly these items back into the adapter.
   */
  private final ArrayList allItems;
  private InstanceFilter filter;
  private ArrayList filteredItems;
  /**
   * A single animation instance is shared by all connected rows. It fades alpha from 1.0 to 0.4
   * over 2000 ms and reverses forever, so one full dim-and-return cycle lasts 4000 ms.
   */
  private AlphaAnimation blinkAnimation;

  InstanceListAdapter(Context context, int resource, ArrayList items) {
    super(context, resource, items);
    this.context = context;

    // Both lists are copies because ArrayAdapter keeps the given list itself as its contents.
    // Without the copies, the clear() in publishResults would also empty the filter's base.
    filteredItems = new ArrayList();
    filteredItems.addAll(items);

    allItems = new ArrayList();
    allItems.addAll(items);

    blinkAnimation = new AlphaAnimation(1.0f, 0.4f);
    blinkAnimation.setDuration(2000);
    blinkAnimation.setInterpolator(new LinearInterpolator());
    blinkAnimation.setRepeatCount(Animation.INFINITE);
    blinkAnimation.setRepeatMode(Animation.REVERSE);
  }

  /**
   * Replaces allItems with whatever the adapter currently holds. If called while a filter is
   * applied, it narrows the base to the filtered rows.
   */
  void snapshotItems() {
    allItems.clear();
    int itemCount = this.getCount();
    for (int index = 0; index < itemCount; ++index) {
      allItems.add(this.getItem(index));
    }
  }

  @Override
  public Filter getFilter() {
    // Created once and reused, so every call returns the same filter.
    if (filter == null) {
      filter = new InstanceFilter();
    }

    return filter;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    final Friend friend;

    // Views are looked up only when a row is first inflated. Recycled rows reuse the lookups
    // stored in the tag.
    if (convertView == null) {
      viewHolder = new ViewHolder();

      LayoutInflater inflater = LayoutInflater.from(getContext());
      convertView = inflater.inflate(R.layout.fragment_instance_row, parent, false);

      viewHolder.aliasView = convertView.findViewById(R.id.instanceAlias);
      viewHolder.hotspotView = convertView.findViewById(R.id.instanceHotspot);
      viewHolder.relaysView = convertView.findViewById(R.id.instanceRelays);
      viewHolder.trustView = convertView.findViewById(R.id.instanceTrust);
      viewHolder.connectedView = convertView.findViewById(R.id.instanceConnected);
      viewHolder.trustScoreView = convertView.findViewById(R.id.instanceTrustScore);
      viewHolder.nameView = convertView.findViewById(R.id.instanceName);
      viewHolder.connectionsView = convertView.findViewById(R.id.instanceConnections);
      viewHolder.problemsView = convertView.findViewById(R.id.instanceProblems);
      viewHolder.chatButton = convertView.findViewById(R.id.chat);
      viewHolder.voiceButton = convertView.findViewById(R.id.voice);
      viewHolder.videoButton = convertView.findViewById(R.id.video);

      convertView.setTag(viewHolder);
    }
    else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    friend = getItem(position);
    // A null item leaves the row as it was last bound.
    if (friend == null) {
      return convertView;
    }

    ConnectionDatabase.getInstance(convertView.getContext());

    // Configure the view for this item
    Context context = convertView.getContext();

    Utility.getActivity(context);

    // Determine if the current URL supports RTC clients
    String webRtcUrl = MainActivity.webRtcUrl;
    // True only when webRtcUrl starts with https in any letter case. A URL starting "HTTPS:" gives
    // true; one starting "http:", or a null URL, gives false.
    boolean supportsRtc = (webRtcUrl != null && webRtcUrl.toLowerCase().startsWith("https")) ?
                           true : false;

    // Update the trust of the friend when clicking the 'Trust' view
    viewHolder.trustView.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public void onClick(View view) {
        // Ignore click if peer not trusted or has problems
        if (!friend.isTrusted() || friend.hasProblems()) {
          return;
        }

        ConnectionSyncer.changeTrustStatus(InstanceListAdapter.this.context, friend, false, false);

        // Refresh list to display update
        notifyDataSetChanged();
      }
    });

    // Listeners are set anew on every bind, so a recycled row's views act on the friend now shown
    // and not on an earlier one.
    viewHolder.aliasView.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public void onClick(View view) {
        ConnectionSyncer.editInstance(InstanceListAdapter.this.context, friend.alias);

        // Refresh list to display update
        notifyDataSetChanged();
      }
    });

    // Display the friend's problems
    viewHolder.problemsView.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public void onClick(View view) {
        ConnectionSyncer.clearProblems(InstanceListAdapter.this.context, friend);
      }
    });

    // Chat
    viewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public void onClick(View view) {
        // Chat acts only while ConnectionStatus reports online; clicks made offline do nothing.
        if (ConnectionStatus.isOnline()) {
          // Clearing before adding makes this friend the sole selection before the targets are
          // set.
          ConnectionUtility.clearSelection();
          ConnectionUtility.addSelection(InstanceListAdapter.this.context, friend);

          // Set targets
          WebAppInterface.setTargets(InstanceListAdapter.this.context, MainActivity.webView);

          // Erase any existing chat messages currently displayed in a prompt
          WebAppInterface.clearChatMessages(InstanceListAdapter.this.context, MainActivity.webView);

          // Display the selected peers chat history in a prompt
          WebAppInterface.displayChatHistory(InstanceListAdapter.this.context, MainActivity.webView,
                                             friend);

          // Display the browser
          MainActivity.showWebRtc(false);
        }
      }
    });

    // Voice
    viewHolder.voiceButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public void onClick(View view) {
        // Start local audio stream
        boolean video = false;
        // Makes the same call as the video button except that video is false. Unlike chat, no
        // online check is made before the stream request.
        WebAppInterface.requestLocalStream(InstanceListAdapter.this.context, MainActivity.webView, true, video);

        ConnectionUtility.clearSelection();
        ConnectionUtility.addSelection(InstanceListAdapter.this.context, friend);

        // Set peer target to the current peer
        WebAppInterface.setTargets(InstanceListAdapter.this.context, MainActivity.webView);

        // Display the WebRTC page running on the client
        MainActivity.showWebRtc(false);
      }
    });

    // Video
    viewHolder.videoButton.setOnClickListener(new View.OnClickListener() {
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public void onClick(View view) {
        // Start local audio and video stream
        boolean video = true;
        WebAppInterface.requestLocalStream(InstanceListAdapter.this.context, MainActivity.webView, true, video);

        ConnectionUtility.clearSelection();
        ConnectionUtility.addSelection(InstanceListAdapter.this.context, friend);

        // Set peer target to the current peer
        WebAppInterface.setTargets(InstanceListAdapter.this.context, MainActivity.webView);

        // Display the WebRTC page running on the client
        MainActivity.showWebRtc(false);
      }
    });

    // Alias
    viewHolder.aliasView.setText(friend.alias);

    // Name
    String peerName = friend.instanceName;
    viewHolder.nameView.setText(peerName);

    // A friend whose problems text is exactly "Unverified" gets no problems label, because the
    // trust view shows that case. Otherwise the label appears whenever hasProblems is true.
    if (!friend.hasProblems() || friend.problems.equals("Unverified")) {
      viewHolder.problemsView.setText("");
      viewHolder.problemsView.setVisibility(View.GONE);
    }
    else {
      viewHolder.problemsView.setText(this.context.getString(R.string.instance_problems));
      viewHolder.problemsView.setVisibility(View.VISIBLE);
    }

    // Disable voice and video buttons unless the peer is trusted, connected and RTC is supported
    viewHolder.chatButton.setEnabled(true);
    // Every row starts from these defaults because a recycled view keeps the state of the friend
    // it showed before. Only the trusted branch below can turn voice and video back on.
    viewHolder.voiceButton.setEnabled(false);
    viewHolder.videoButton.setEnabled(false);

    viewHolder.chatButton.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorNeutral)));
    viewHolder.voiceButton.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorNeutral)));
    viewHolder.videoButton.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.colorNeutral)));

    // A recycled row may come from a connected friend
    viewHolder.connectedView.setAnimation(null);
    viewHolder.connectedView.setVisibility(View.GONE);
    viewHolder.trustView.setVisibility(View.VISIBLE);

    // Group friend
    if (friend.isGroup()) {
      // Group rows get a neutral group label. A connected group gets the blinking indicator and a
      // highlighted chat button, but its voice and video stay disabled.
      viewHolder.trustView.setText(this.context.getString(R.string.instance_type_group));
      viewHolder.trustView.setBackgroundColor(
              ContextCompat.getColor(this.context, R.color.colorNeutral));

      boolean connected = WebAppInterface.arePeersConnected(peerName, false);
      if (connected) {
        viewHolder.connectedView.setVisibility(View.VISIBLE);
        viewHolder.connectedView.setAnimation(blinkAnimation);
        viewHolder.trustView.setVisibility(View.GONE);
        viewHolder.chatButton.setImageTintList(ColorStateList.valueOf(context.getColor(
                R.color.colorTextPrimary)));
      }
      else {
        viewHolder.connectedView.setAnimation(null);
        viewHolder.connectedView.setVisibility(View.GONE);
        viewHolder.trustView.setVisibility(View.VISIBLE);
      }
    }

    // Determine text and color of the 'Trust' view
    else if (friend.isTrusted() && !friend.hasProblems()) {
      // Trusted friends without problems are the only ones whose voice and video can be enabled,
      // and only when they are connected and supportsRtc is true.
      viewHolder.trustView.setText(this.context.getString(R.string.instance_trust_trusted));
      viewHolder.trustView.setBackgroundColor(
              ContextCompat.getColor(this.context, R.color.colorTrusted));

      // Highlight the 'Connected' view if the friend is currently connected
      boolean connected = WebAppInterface.isPeerConnected(peerName);
      if (connected) {
        viewHolder.connectedView.setVisibility(View.VISIBLE);
        viewHolder.connectedView.setAnimation(blinkAnimation);
        viewHolder.trustView.setVisibility(View.GONE);

        viewHolder.chatButton.setImageTintList(ColorStateList.valueOf(context.getColor(
                R.color.colorTextPrimary)));

        if (supportsRtc) {
          viewHolder.voiceButton.setEnabled(true);
          viewHolder.videoButton.setEnabled(true);

          viewHolder.voiceButton.setImageTintList(ColorStateList.valueOf(context.getColor(
                  R.color.colorTextPrimary)));
          viewHolder.videoButton.setImageTintList(ColorStateList.valueOf(context.getColor(
                  R.color.colorTextPrimary)));
        }
      }
      else {
        viewHolder.connectedView.setAnimation(null);
        viewHolder.connectedView.setVisibility(View.GONE);
        viewHolder.trustView.setVisibility(View.VISIBLE);
      }
    }
    else if (!friend.isTrusted() && friend.problems.equals("Unverified")) {
      // Tested before the plain untrusted case, so an untrusted friend marked "Unverified" is
      // labelled unverified rather than untrusted. problems must be non-null for any untrusted
      // friend that reaches this test.
      viewHolder.trustView.setText(this.context.getString(R.string.instance_trust_unverified));
      viewHolder.trustView.setBackgroundColor(
              ContextCompat.getColor(this.context, R.color.colorNeutral));
    }
    else if (!friend.isTrusted()) {
      viewHolder.trustView.setText(this.context.getString(R.string.instance_trust_untrusted));
      viewHolder.trustView.setBackgroundColor(
              ContextCompat.getColor(this.context, R.color.colorUntrusted));
    }
    else {
      // Reached only by a trusted friend that has problems.
      viewHolder.trustView.setText(this.context.getString(R.string.instance_trust_unknown));
      viewHolder.trustView.setBackgroundColor(
              ContextCompat.getColor(this.context, R.color.colorNeutral));
    }

    // Positive trust score
    if (friend.score > 0 && (friend.isConnected() || friend.isTrusted())) {
      viewHolder.trustScoreView.setVisibility(View.VISIBLE);

      // Center the digit inside of the circle
      String scoreAsString = String.valueOf(friend.score);
      if (friend.score < 10) {
        // A single digit is padded to keep it centred: 7 becomes " 7 ", while 12 stays "12".
        scoreAsString = " " + scoreAsString + " ";
      }
      else {
        scoreAsString = String.valueOf(friend.score);
      }

      viewHolder.trustScoreView.setText(scoreAsString);
    }
    else {
      viewHolder.trustScoreView.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * View lookup cache.
   */
  private static class ViewHolder {
    TextView aliasView;
    TextView nameView;
    TextView relaysView;
    TextView trustView;
    ImageView connectedView;
    TextView trustScoreView;
    ImageView hotspotView;
    TextView connectionsView;
    TextView problemsView;
    ImageButton chatButton;
    ImageButton voiceButton;
    ImageButton videoButton;
  }

  /**
   * Filter runs performFiltering on a worker thread and publishResults on the UI thread. Both work
   * against the enclosing adapter's lists.
   */
  private class InstanceFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      // The spinner that picks the trust category is read from fragment 0. The cast requires that
      // fragment to be an InstanceFragment.
      MainActivity.InstanceFragment instanceFragment = (MainActivity.InstanceFragment) MainActivity.getFragment(InstanceListAdapter.this.context, 0);

      // Both the input and each alias are lower-cased, so matching is a case-insensitive substring
      // test; "bo" matches an alias "Bob". The constraint must be non-null.
      String filterInput = constraint.toString().toLowerCase();

      FilterResults results = new FilterResults();
      ArrayList filterResults = new ArrayList();
      // Empty input returns every item in allItems, whatever category the spinner shows.
      if (filterInput.length() > 0) {
        int count = allItems.size();

        for (int index = 0; index < count; ++index) {
          Friend friend = (Friend) allItems.get(index);

          // "Untrusted" and "Unverified" select the same untrusted friends. Any other spinner
          // label matches nothing and gives an empty result.
          switch (instanceFragment.filterSpinner.getSelectedItem().toString()) {
            case "All":
              if (friend.alias.toLowerCase().contains(filterInput)) {
                filterResults.add(friend);
              }
              break;

            case "Trusted":
              if (friend.isTrusted() && friend.alias.toLowerCase().contains(filterInput)) {
                filterResults.add(friend);
              }
              break;

            case "Untrusted":
            case "Unverified":
              if (!friend.isTrusted() && friend.alias.toLowerCase().contains(filterInput)) {
                filterResults.add(friend);
              }
              break;
          }
        }

        results.values = filterResults;
        results.count = filterResults.size();
      }
      else {
        synchronized (this) {
          // The result is the allItems list itself, not a copy.
          results.values = allItems;
          results.count = allItems.size();
        }
      }

      return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      filteredItems = (ArrayList) results.values;
      InstanceListAdapter.this.notifyDataSetChanged();

      // The adapter's contents are cleared and rebuilt one add at a time from the results. Null
      // results leave the list empty.
      InstanceListAdapter.this.clear();

      if (filteredItems == null) {
        return;
      }

      int count = filteredItems.size();
      for (int index = 0; index < count; ++index) {
        InstanceListAdapter.this.add((Friend) filteredItems.get(index));
      }

      notifyDataSetInvalidated();

      // Update the filtered count and the tab titles
      MainActivity.filteredCount = filteredItems.size();
      MainActivity.setTabTitles(context);
    }
  }
}

/*
 * RecyclerView adapter that shows saved lottery tickets as cards, filling each row with the game
 * name, drawing date, database id, the number plays and a winnings label whose background reflects
 * the result. The adapter keeps the caller's list by reference: remove and the delete button
 * shrink that same list, and DataSetChange swaps in a new one. Tapping a card's left half opens
 * PowerScanActivity for that ticket's id. The delete button removes the ticket from the database
 * and from the list, and once the list is empty it shows the screen's logo and instructions.
 */
package com.zensaro.connecticutlotteryscanner;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensaro.connecticutlotteryscanner.PowerScanActivity.GameIndex;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MyTicketAdapter extends RecyclerView.Adapter<MyTicketAdapter.ViewHolder> {

    /**
     * Empty until the constructor stores the caller's list, which is assigned rather than copied.
     */
    private List<Ticket> ticketsData = Collections.emptyList();
    private DatabaseHandler database;
    private int count = 0;

    /**
     * The item must be in the list. Its index is found before removal so that notifyItemRemoved
     * animates just that one row.
     */
    private void remove(Ticket item) {
        int position = ticketsData.indexOf(item);
        ticketsData.remove(position);
        notifyItemRemoved(position);
    }

    public MyTicketAdapter(List<Ticket> Data, DatabaseHandler db) {
        ticketsData = Data;
        database = db;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ticket, null);
        // Default background; onBindViewHolder replaces it for every ticket.
        itemLayoutView.setBackgroundResource(R.drawable.gradient_loser);

        // create ViewHolder
        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Final so the delete listener below can remove this exact ticket.
        final Ticket ticket = ticketsData.get(position);
        String game = ticket.gameType.name();

        viewHolder.textViewId.setText(Integer.toString(ticket.id));
        // Enum names become labels, e.g. FIVE_CARD_CASH shows as "FIVE CARD CASH".
        viewHolder.gameName.setText(game.replace("_", " "));
        viewHolder.drawingDate.setText(ticket.drawingDate);

        int play;
        // Play rows start at child index 2 of leftHalf. All five are hidden first because rows are
        // recycled and the previous ticket may have had more plays.
        for (play = 0; play < 5; play++) {
            View numbersRow = viewHolder.leftHalf.getChildAt(play + 2);
            numbersRow.setVisibility(View.GONE);
        }

        for (play = 0; play < ticket.numPlays; play++) {

            View numbersRow = viewHolder.leftHalf.getChildAt(play + 2);
            numbersRow.setVisibility(View.VISIBLE);
            // The space5_6 spacer is hidden for LOTTO and LUCKY_LINKS_EITHER and shown for every
            // other game.
            TextView tView = (TextView) (numbersRow.findViewById(R.id.space5_6));
            if (ticket.GameTypeMatch(GameIndex.LOTTO) ||
                    ticket.GameTypeMatch(GameIndex.LUCKY_LINKS_EITHER))
                tView.setVisibility(View.GONE);
            else
                tView.setVisibility(View.VISIBLE);

            // Each play row has eight slots, and their view ids come from
            // CheckResultsActivity.numberTextViews.
            for (int ball = 0; ball < 8; ball++) {
                tView = (TextView) (numbersRow.findViewById(CheckResultsActivity.numberTextViews[ball]));

                String sNum;
                // For Five Card Cash the number indexes gCardStrings, and values outside 0..52
                // show blank. For other games a negative number shows "X", so 7 gives "7", 23
                // gives "23" and -1 gives "X".
                if (ticket.gameType == GameIndex.FIVE_CARD_CASH) {
                    int c = ticket.numbers[play][ball];
                    if (c < 0 || c > 52)
                        sNum = "";
                    else
                        sNum = Ticket.gCardStrings[c];
                } else if (ticket.numbers[play][ball] < 10) {
                    if (ticket.numbers[play][ball] < 0)
                        sNum = "X";
                    else
                        sNum = String.format(Locale.US, "%d", ticket.numbers[play][ball]);
                } else
                    sNum = String.format(Locale.US, "%02d", ticket.numbers[play][ball]);
                // Only the first numTotalBalls slots are shown.
                if (ball < ticket.numTotalBalls) {
                    tView.setText(sNum);
                    tView.setVisibility(View.VISIBLE);

                    // Density converts dp to pixels, e.g. 50dp at density 2.0 gives a height of
                    // 100 px.
                    final float scale = CheckResultsActivity.context.getResources().getDisplayMetrics().density;
                    ViewGroup.LayoutParams params = tView.getLayoutParams();
                    if (ticket.gameType == GameIndex.FIVE_CARD_CASH) {
                        if (ticket.ballColors[play][ball] == 0)
                            tView.setBackgroundResource(R.drawable.white_rectangle_bg);
                        else
                            tView.setBackgroundResource(R.drawable.white_rectangle_highlight_bg);
                        params.height = (int) (50 * scale);
                        tView.setLayoutParams(params);
                    } else {
                        params.height = (int) (28 * scale);
                        // A ball colour of 0 gives the plain circle, 5 the gray one, and any other
                        // value the highlighted circle.
                        if (ticket.ballColors[play][ball] == 0)
                            tView.setBackgroundResource(R.drawable.white_circle_bg);
                        else if (ticket.ballColors[play][ball] == 5)
                            tView.setBackgroundResource(R.drawable.gray_circle_bg);
                        else
                            tView.setBackgroundResource(R.drawable.white_circle_highlight_bg);
                    }

                } else {
                    // Unused card slots collapse completely, while unused ball slots stay
                    // invisible so the remaining balls keep their positions.
                    if (ticket.gameType == GameIndex.FIVE_CARD_CASH)
                        tView.setVisibility(View.GONE);
                    else
                        tView.setVisibility(View.INVISIBLE);
                }
            }
        }

        String sCash;
        float cash = ticket.winnings;
        if (ticket.GameTypeMatch(GameIndex.FIVE_CARD_CASH)) {
            // For Five Card Cash, a multiplier other than 1 is added before the label is
            // formatted. A multiplier of 1 is added only afterwards, so it changes the background
            // but not the text. For example, winnings 0 with multiplier 1 formats 0, yet cash
            // becomes 1, so the winner gradient is used.
            if (ticket.wagerMultiplier != 1) {
                cash += ticket.wagerMultiplier;
            }
        }
        if (ticket.haveResults) {
            sCash = CheckResultsActivity.GetCashString(cash);
            if (ticket.GameTypeMatch(GameIndex.FIVE_CARD_CASH)) {
                if (ticket.wagerMultiplier == 1) {
                    cash += ticket.wagerMultiplier;
                }
            }
            if (cash <= 0)
                viewHolder.entireTicket.setBackgroundResource(R.drawable.gradient_loser);
            else
                viewHolder.entireTicket.setBackgroundResource(R.drawable.gradient_winner);
        } else if (cash == -666) {
            sCash = "";
            viewHolder.entireTicket.setBackgroundColor(Color.BLACK);
        } else {
            // A ticket still awaiting results shows "---" with the no-results gradient.
            sCash = "---";
            viewHolder.entireTicket.setBackgroundResource(R.drawable.gradient_no_results);
        }
        viewHolder.winnings.setText(sCash);

        viewHolder.leftHalf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent of leftHalf holds the database_id view. Its text was set from
                // ticket.id above, so it must stay a plain integer for parseInt.
                LinearLayout ll = (LinearLayout) v.getParent();

                TextView textViewId = (TextView) ll.findViewById(R.id.database_id);
                int id = Integer.parseInt(textViewId.getText().toString());

                Intent i = new Intent(v.getContext(), PowerScanActivity.class);
                i.putExtra("id", id);
                // lookupNow asks the scan screen to check results as soon as it opens for this id.
                i.putExtra("lookupNow", true);
                v.getContext().startActivity(i);

            }
        });

        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button sits two levels below the layout that holds database_id, so
                // the id is found by walking up two parents.
                LinearLayout rightHalf = (LinearLayout) v.getParent();
                LinearLayout ll = (LinearLayout) rightHalf.getParent();

                TextView textViewToDelete = (TextView) ll.findViewById(R.id.database_id);
                database.deleteTicket(textViewToDelete.getText().toString());
                // Removes the ticket captured at bind time, so the row goes even if the positions
                // have shifted since.
                remove(ticket);
                if (ticketsData.size() == 0) {

                    // Walks up from the card through the RecyclerView to its RelativeLayout
                    // parent. This depends on that exact nesting to reach the empty-state views.
                    LinearLayout entireTicket = (LinearLayout) ll.getParent();
                    RecyclerView recyclerView = (RecyclerView) entireTicket.getParent();
                    RelativeLayout screenLayout = (RelativeLayout) recyclerView.getParent();
                    // is last item deleted
                    ImageView logo = (ImageView) screenLayout.findViewById(R.id.logo);
                    TextView instructions = (TextView) screenLayout.findViewById(R.id.instructions);
                    TextView title = (TextView) screenLayout.findViewById(R.id.title);

                    logo.setVisibility(View.VISIBLE);
                    instructions.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return ticketsData.size();
    }

    /**
     * Holds the row's subviews, looked up once per inflated row and reused across binds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textViewId;
        public LinearLayout entireTicket;
        public LinearLayout leftHalf;
        public TextView gameName;
        private TextView drawingDate;
        public TextView winnings;
        private ImageButton delete;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            entireTicket = (LinearLayout) itemLayoutView;

            leftHalf = (LinearLayout) itemLayoutView.findViewById(R.id.left_half);

            textViewId = (TextView) itemLayoutView.findViewById(R.id.database_id);

            gameName = (TextView) itemLayoutView.findViewById(R.id.game);
            drawingDate = (TextView) itemLayoutView.findViewById(R.id.date);
            winnings = (TextView) itemLayoutView.findViewById(R.id.winnings);
            delete = (ImageButton) itemLayoutView.findViewById(R.id.delete);
        }
    }

    /**
     * Replaces the list reference and redraws every row, because no finer change information is
     * given.
     */
    public void DataSetChange(List<Ticket> Data) {
        ticketsData = Data;
        notifyDataSetChanged();
    }
}

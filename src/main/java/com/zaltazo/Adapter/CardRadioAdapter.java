/*
 * Binds each Class.Card to a row with a RadioButton that shows the masked card number. Selection
 * is kept only in selectedPosition, not on the buttons. A click stores the row's position, rebinds
 * every row so that only that row is checked, and broadcasts the position within this app.
 */
package com.zaltazo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltazo.AddMoneyActivity;
import com.zaltazo.Class.Card;
import com.zaltazo.R;
import com.zaltazo.Utils.AppConfig;

import java.util.ArrayList;

/**
 * Saved cards as a single-choice list; choosing one tells AddMoneyActivity its position by a
 * broadcast (action "CARD_SELECTION", extra "position").
 */
public class CardRadioAdapter extends RecyclerView.Adapter<CardRadioAdapter.ViewHolder> {

    private Context context;
    private ArrayList<Card> cardList;
    /**
     * -1 means no card is chosen yet, so onBindViewHolder checks no button.
     */
    private int selectedPosition = -1;

    public CardRadioAdapter(Context context, ArrayList<Card> cardList) {
        this.context = context;
        this.cardList = cardList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_radio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null cardNo is treated as "" so that substring below cannot throw.
        String cardNo = cardList.get(position).cardNo == null ? "" : cardList.get(position).cardNo;
        // Only the last four digits are shown, after the mask.
        holder.radioButtonCard.setText(AppConfig.CARD_MASK + cardNo.substring(Math.max(0, cardNo.length() - 4)));
        // Rows are recycled, so each bind must set the checked state explicitly, or a reused
        // button would keep an old check mark.
        holder.radioButtonCard.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton radioButtonCard;

        ViewHolder(View itemView) {
            super(itemView);
            radioButtonCard = itemView.findViewById(R.id.radioButtonCard);
            radioButtonCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is
                    // being removed, and that value would then be stored and broadcast.
                    selectedPosition = getAdapterPosition();
                    // The buttons sit in separate rows, not in one RadioGroup, so every row is
                    // rebound to uncheck the one that was checked before.
                    notifyDataSetChanged();

                    // The broadcast action is AddMoneyActivity's full class name, and setPackage
                    // keeps the broadcast inside this app.
                    Intent intent = new Intent(AddMoneyActivity.class.getName());
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("action", "CARD_SELECTION");
                    intent.putExtra("position", selectedPosition);
                    context.sendBroadcast(intent);
                }
            });
        }
    }
}
